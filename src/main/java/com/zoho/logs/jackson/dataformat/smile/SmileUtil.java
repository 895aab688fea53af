package com.zoho.logs.jackson.dataformat.smile;

public class SmileUtil
{
    /**
     * Helper method for encoding given value using "zig zag encoding"; basically
     * sign bit is left-shifted to left-most position, rest of non-sign bits
     * right aligned (after optional negation if original value was negative).
     */
    public static int zigzagEncode(int value) {
        if (value < 0) {
            // Negatives map to odd codes: -1 to 1, -3 to 5. For Integer.MIN_VALUE the negation
            // overflows, giving -1 (all bits set), which still decodes back correctly.
            return (-value << 1) - 1;
        }
        // Note: left-shift is same as multiplying by 2
        return value << 1;
    }

    /**
     * Reverse operation of {@link #zigzagEncode}: converts from unsigned
     * integer value back into properly aligned signed integer.
     */
    public static int zigzagDecode(int value)
    {
        // Even codes came from non-negative values: 6 decodes to 3. The unsigned shift also
        // handles codes with the top bit set, so -2 decodes to Integer.MAX_VALUE.
        if ((value & 1) == 0) { // positive -- just right-shift (divide by 2, truncate)
            return value >>> 1;
        }
        // otherwise need to negate as well (as well as shift)
        return -(value >>> 1) - 1;
    }

    /**
     * Helper method for encoding given value using "zig zag encoding"; basically
     * sign bit is left-shifted to left-most position, rest of non-sign bits
     * right aligned (after optional negation if original value was negative).
     */
    public static long zigzagEncode(long value) {
        if (value < 0L) {
            // Same mapping as the int version: -1 to 1, 2 to 4, and Long.MIN_VALUE to -1L.
            return (-value << 1) - 1L;
        }
        // Note: left-shift is same as multiplying by 2
        return value << 1L;
    }

    /**
     * Reverse operation of {@link #zigzagEncode(long)}: converts from unsigned
     * long value back into properly aligned signed long value.
     */
    public static long zigzagDecode(long value)
    {
        if ((value & 1L) == 0L) { // positive -- just right-shift (divide by 2, truncate)
            return value >>> 1L;
        }
        // otherwise need to negate as well (as well as shift)
        return -(value >>> 1L) - 1L;
    }
}
