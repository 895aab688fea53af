package com.zoho.logs.common.util;

import java.util.Arrays;

public class HashUtil {

    private HashUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * One hash over all values in order; null values are allowed.
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
