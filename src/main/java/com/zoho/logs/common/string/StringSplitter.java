package com.zoho.logs.common.string;

import com.zoho.logs.shaded.com.google.common.base.Splitter;

/**
 * Shared splitters; empty parts and surrounding spaces are kept unless the caller asks
 * otherwise.
 */
public class StringSplitter {

    public static final Splitter SPACE_SPLITTER = Splitter.on(' ');
    public static final Splitter COMMA_SPLITTER = Splitter.on(',');

    private StringSplitter() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }
}
