package com.zoho.logs.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class NumberUtil {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private NumberUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * Rounds half up to the given decimal places, so (2, 0.125) gives 0.13. NaN and infinities
     * come back unchanged.
     */
    public static double getRoundedDecimal(int places, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * True when Integer.parseInt accepts the text; null gives false.
     */
    public static boolean isInt(String str) {
        return parseInts(str) != null;
    }

    /**
     * The int value of the text, or null when it is null or not an int.
     */
    public static Integer parseInts(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A Number gives its int value; anything else is parsed from its text with the surrounding
     * spaces removed, so "08" gives 8 and null or "abc" throws NumberFormatException.
     */
    public static int parseInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            throw new NumberFormatException("null");
        }
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * Plain decimal text: an optional minus, digits and an optional fraction.
     */
    public static boolean isNumber(String str) {
        return str != null && NUMBER.matcher(str).matches();
    }

    /**
     * NaN and infinities, as from 0f/0f, become 0 so they can go into JSON.
     */
    public static float sanitize(float value) {
        return Float.isNaN(value) || Float.isInfinite(value) ? 0f : value;
    }

    /**
     * The next index from 0 to size - 1 in turn; stays in range after the counter overflows.
     */
    public static int getRoundRobinIndex(AtomicInteger counter, int size) {
        return Math.floorMod(counter.getAndIncrement(), size);
    }
}
