package com.zoho.logs.common.util;

import com.zoho.logs.common.string.StringFormatting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SizeUtil {

    private static final long BYTES_IN_GB = 1024L * 1024 * 1024;
    private static final String UNITS = "KMGTPE";

    private SizeUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * Whole gigabytes (1024^3 bytes), rounded down.
     */
    public static long covertBytesToGB(long bytes) {
        return bytes / BYTES_IN_GB;
    }

    /**
     * Binary units with two decimals, e.g. "1.50 KB", as StringFormatting.humanReadableByteCount.
     */
    public static String getBytesinReadableFormat(long bytes) {
        return StringFormatting.humanReadableByteCount(bytes);
    }

    /**
     * Binary units without trailing zero decimals and with a '.' in every locale, e.g. "10 MB"
     * or "1.5 KB".
     */
    public static String getBytesinReadableFormatV2(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(bytes / Math.pow(1024, exp)) + " " + UNITS.charAt(exp - 1) + "B";
    }

    /**
     * Characters of the decimal text of value, the minus sign included.
     */
    public static int getLengthOfTheInt(int value) {
        return getLengthOfTheLong(value);
    }

    public static int getLengthOfTheLong(long value) {
        if (value == Long.MIN_VALUE) {
            return 20;
        }
        int length = value < 0 ? 2 : 1;
        for (long rest = Math.abs(value); rest >= 10; rest /= 10) {
            length++;
        }
        return length;
    }
}
