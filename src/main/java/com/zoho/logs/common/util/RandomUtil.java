package com.zoho.logs.common.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    private RandomUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * A random number of exactly the given count of decimal digits (1 to 18), e.g. 5 gives 10000
     * to 99999.
     */
    public static long getRandomOfLength(int digits) {
        long min = (long) Math.pow(10, digits - 1);
        return ThreadLocalRandom.current().nextLong(min, min * 10);
    }
}
