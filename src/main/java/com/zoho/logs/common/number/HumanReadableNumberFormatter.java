/*
 * Formats long values with a one-letter thousands suffix for powers 1 to 5 of 1000, while
 * magnitudes under 1000 come back unchanged with their sign. One method truncates to a whole
 * number, another keeps a chosen count of decimals with rounding or truncation, and the string
 * method parses a long and uses the rounding form, falling back to scientific notation.
 */
package com.zoho.logs.common.number;

import com.zoho.logs.shaded.org.apache.commons.lang3.StringUtils;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class HumanReadableNumberFormatter
{
    private static final int DECIMAL_UNIT = 1000;
    private static final String DECIMAL_SUFFIXES = "kmbtq";

    private HumanReadableNumberFormatter()
    {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    public static String humanReadableAbsoluteNumber(long number)
    {
        long absoluteNumber = number;
        boolean isNegative = false;

        if (number < 0)
        {
            absoluteNumber = Math.abs(number);
            isNegative = true;
        }

        if (absoluteNumber < DECIMAL_UNIT)
        {
            return (isNegative ? "-" : "") + absoluteNumber;
        }

        // The exponent is the floor of log base 1000, capped at the suffix count so huge values
        // still map to the last suffix; 1500 gives 1.06, so exp 1 and the result is "1 k".
        int exp = Math.min((int) (Math.log(absoluteNumber) / Math.log(DECIMAL_UNIT)), DECIMAL_SUFFIXES.length());
        String suffix = "" + DECIMAL_SUFFIXES.charAt(exp - 1);
        return String.format(((isNegative ? "-" : "") + "%d %s"), Double.valueOf(Math.abs(absoluteNumber / Math.pow(DECIMAL_UNIT, exp))).longValue(),
            suffix);
    }

    public static String humanReadableNumber(long number, int precision, boolean skipPrecisionZero, boolean isRoundOperationNeeded)
    {
        long absoluteNumber = number;
        boolean isNegative = false;

        if (number < 0)
        {
            absoluteNumber = Math.abs(number);
            isNegative = true;
        }

        if (absoluteNumber < DECIMAL_UNIT)
        {
            return (isNegative ? "-" : "") + absoluteNumber;
        }

        int exp = Math.min((int) (Math.log(absoluteNumber) / Math.log(DECIMAL_UNIT)), DECIMAL_SUFFIXES.length());
        double readableNum = absoluteNumber / Math.pow(DECIMAL_UNIT, exp);
        // Rounding can carry into the next unit: 999960 with precision 1 gives 999.96,
        // round(9999.6) is 10000, which is not below 1000*10, so exp moves to 2 and the output is
        // "1.0 m" rather than "1000.0 k".
        if (isRoundOperationNeeded && exp < DECIMAL_SUFFIXES.length()
            && Math.round(readableNum * Math.pow(10, precision)) >= DECIMAL_UNIT * Math.pow(10, precision))
        {
            exp++;
            readableNum = absoluteNumber / Math.pow(DECIMAL_UNIT, exp);
        }
        String suffix = "" + DECIMAL_SUFFIXES.charAt(exp - 1);
        if (!isRoundOperationNeeded)
        {
            double divisor = Math.pow(10, precision);
            // Without rounding the value is cut to precision decimals, so 1259 with precision 1
            // becomes "1.2 k" rather than "1.3 k".
            readableNum = Math.floor(readableNum * divisor) / divisor;
        }
        if (skipPrecisionZero)
        {
            // The # pattern drops trailing zeros, so 1000 with precision 1 prints "1 k".
            return (isNegative ? "-" : "") + new DecimalFormat("#." + StringUtils.repeat("#", precision)).format(readableNum) + " " + suffix;
        }
        String format = (isNegative ? "-" : "") + "%." + precision + "f %s";
        return String.format(format, readableNum, suffix);
    }

    /*
     * Put readable format (ie. 1200 into 1.2 k ) or exponential format to string
     */
    public static String getReadableOrExponentialRepresentationNumber(String str, int precision)
    {
        try
        {
            // Clamped before parsing so the repeat call in the fallback never gets a negative
            // count.
            if (precision < 0)
            {
                precision = 0;
            }
            long num = Long.parseLong(str);
            str = humanReadableNumber(num, precision, false, true);
        }
        catch (Exception e)
        {
            // Reached when the string does not fit a long: "12345678901234567890" with precision 2
            // gives 1.23E19; Locale.ROOT fixes the decimal point, and a non-integer string makes
            // the BigInteger constructor throw.
            final NumberFormat formatter = new DecimalFormat(("0." + "#".repeat(precision) + "E0"), DecimalFormatSymbols.getInstance(Locale.ROOT));
            BigInteger bdCount = new BigInteger(str);
            str = formatter.format(bdCount);
        }
        return str;
    }
}
