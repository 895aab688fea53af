package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.collect.Lists;

public class Iterators {

    private Iterators() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * first, then each element of rest, in order, without copying rest.
     */
    public static <T> Iterable<T> iterable(T first, T[] rest) {
        return Lists.asList(first, rest);
    }
}
