/*
 * Shared Guava joiners on '_' and ':' that need no instance of this class.
 */
package com.zoho.logs.common.string;

import com.zoho.logs.shaded.com.google.common.base.Joiner;

/**
 * Shared joiners; a null part throws NullPointerException.
 */
public class StringJoiner {

    /**
     * Guava joiners are immutable, so every caller can share this one.
     */
    public static final Joiner UNDERSCORE_JOINER = Joiner.on('_');
    public static final Joiner COLON_JOINER = Joiner.on(':');

    private StringJoiner() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }
}
