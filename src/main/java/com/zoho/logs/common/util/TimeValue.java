package com.zoho.logs.common.util;

import com.zoho.logs.common.util.containers.Tuple;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to easily represent time as a value and a unit
 */
public class TimeValue {
	
	/**
	 * The two versions differ only in the microsecond suffix: "micros" for VER0, "us" for VER1.
	 */
	public static final int VER0 = 0;
	public static final int VER1 = 1;
	
	/** How many nano-seconds in one milli-second */
    public static final long NSEC_PER_MSEC = 1000000;
    
	private long duration;
	private TimeUnit timeUnit;
	
	/**
	 * Nanoseconds per unit, each step multiplying the previous one: C1 = 1,000 (µs), C2 = 10^6
	 * (ms), C3 = 10^9 (s), C4 = 6×10^10 (min), C5 = 3.6×10^12 (h), C6 = 8.64×10^13 (day).
	 */
	static final long C0 = 1L;
    static final long C1 = C0 * 1000L;
    static final long C2 = C1 * 1000L;
    static final long C3 = C2 * 1000L;
    static final long C4 = C3 * 60L;
    static final long C5 = C4 * 60L;
    static final long C6 = C5 * 24L;
    
    
	/**
	 * Creates a time value representing the specified time as nanoseconds.
	 *
	 * @param nanos
	 *            the time in nanoseconds
	 * @return the time value representing the time in nanoseconds
	 */
	public static TimeValue timeValueNanos(long nanos) {
		return new TimeValue(nanos, TimeUnit.NANOSECONDS);
	}

	/**
	 * Creates a time value representing the specified time as milliseconds.
	 *
	 * @param millis
	 *            the time in milliseconds
	 * @return the time value representing the time in milliseconds
	 */
	public static TimeValue timeValueMillis(long millis) {
		return new TimeValue(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Creates a time value representing the specified time as microseconds.
	 *
	 * @param micros
	 *            the time in microseconds
	 * @return the time value representing the time in microseconds
	 */
	public static TimeValue timeValueMicros(long micros) {
		return new TimeValue(micros, TimeUnit.MICROSECONDS);
	}

	/**
	 * Creates a time value representing the specified time as seconds.
	 *
	 * @param seconds
	 *            the time in seconds
	 * @return the time value representing the time in seconds
	 */
	public static TimeValue timeValueSeconds(long seconds) {
		return new TimeValue(seconds, TimeUnit.SECONDS);
	}

	/**
	 * Creates a time value representing the specified time in minutes.
	 *
	 * @param minutes
	 *            the time in minutes
	 * @return the time value representing the time in minutes
	 */
	public static TimeValue timeValueMinutes(long minutes) {
		return new TimeValue(minutes, TimeUnit.MINUTES);
	}

	/**
	 * Creates a time value representing the specified time in hours.
	 *
	 * @param hours
	 *            the time in hours
	 * @return the time value representing the time in hours
	 */
	public static TimeValue timeValueHours(long hours) {
		return new TimeValue(hours, TimeUnit.HOURS);
	}

	public TimeValue(long millis) {
		this(millis, TimeUnit.MILLISECONDS);
	}

	public TimeValue(long duration, TimeUnit timeUnit) {
		this.duration = duration;
		this.timeUnit = timeUnit;
	}

	/**
	 * @return the number of nanoseconds taken
	 */
	public long nanos() {
		return nanos(this.duration, this.timeUnit);
	}

	public long getNanos() {
		return nanos();
	}

	/**
	 * @return the number of microseconds taken
	 */
	public long micros() {
		return micros(duration, timeUnit);
	}

	public long getMicros() {
		return micros();
	}

	/**
	 * @return the number of milliseconds taken
	 */
	public long millis() {

		return millis(duration, timeUnit);
	}

	public long getMillis() {
		return millis();
	}

	/**
	 * @return the number of seconds taken
	 */
	public long seconds() {
		return seconds(duration, timeUnit);
	}

	public long getSeconds() {
		return seconds();
	}

	/**
	 * @return the number of minutes taken
	 */
	public long minutes() {
		return minutes(duration, timeUnit);
	}

	public long getMinutes() {
		return minutes();
	}

	/**
	 * @return the number of hours taken
	 */
	public long hours() {
		return hours(duration, timeUnit);
	}

	public long getHours() {
		return hours();
	}

	/**
	 * @return the number of days taken
	 */
	public long days() {
		return days(duration, timeUnit);
	}

	public long getDays() {
		return days();
	}

	/**
	 * @return the number of microseconds taken (with fractions)
	 */
	public double microsFrac() {
		return microsFrac(duration, timeUnit);
	}

	public double getMicrosFrac() {
		return microsFrac();
	}

	/**
	 * @return the number of milliseconds taken (with fractions)
	 */
	public double millisFrac() {
		return millisFrac(duration, timeUnit);
	}

	public double getMillisFrac() {
		return millisFrac();
	}

	/**
	 * @return the number of seconds taken (with fractions)
	 */
	public double secondsFrac() {
		return secondsFrac(duration, timeUnit);
	}

	public double getSecondsFrac() {
		return secondsFrac();
	}

	/**
	 * @return the number of minutes taken (with fractions)
	 */
	public double minutesFrac() {
		return minutesFrac(duration, timeUnit);
	}

	public double getMinutesFrac() {
		return minutesFrac();
	}

	/**
	 * @return the number of hours taken (with fractions)
	 */
	public double hoursFrac() {
		return hoursFrac(duration, timeUnit);
	}

	public double getHoursFrac() {
		return hoursFrac();
	}

	/**
	 * @return the number of days taken (with fractions)
	 */
	public double daysFrac() {
		return daysFrac(duration, timeUnit);
	}

	public double getDaysFrac() {
		return daysFrac();
	}

	@Override
	public String toString() {
		// Default form: one decimal and the "micros" suffix.
		return toString(1, TimeValue.VER0);
	}
	
	public String toStringForVer(int version) {
		return toString(1, version);
	}
	
	public String toStringWithPrecision(int precision) {
		return toString(precision, TimeValue.VER0);
	}

	public String toString(int precision, int version) {

		return getString(this.duration, this.timeUnit, precision, version);
	}

	@SuppressWarnings("all")
	public static long getLongForReadableTime(String sValue) {
		// Returns microseconds: "1.5s" gives 1,500,000 and "2ms" gives 2,000. Fractions are
		// truncated by the cast, so "1.5us" gives 1.
		String lowerSValue = sValue.toLowerCase(Locale.ROOT).trim();
		// "ms" and "us" must be tested before "s", and "ms" before "m", since they share the final
		// letter.
		if (lowerSValue.endsWith("ms")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 2)) * 1000);
		} else if (lowerSValue.endsWith("us")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 2)));
		} else if (lowerSValue.endsWith("s")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 1)) * 1000 * 1000);
		} else if (lowerSValue.endsWith("m")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 1)) * 60 * 1000 * 1000);
		} else if (lowerSValue.endsWith("h")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 1)) * 60 * 60 * 1000
					* 1000);
		} else if (lowerSValue.endsWith("d")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 1)) * 24 * 60 * 60 * 1000
					* 1000);
		} else if (lowerSValue.endsWith("w")) {
			return (long) (Double.parseDouble(lowerSValue.substring(0, lowerSValue.length() - 1)) * 7 * 24 * 60 * 60
					* 1000 * 1000);
		} else if (lowerSValue.equals("-1")) {
			// Allow this special value to be unit-less:
			return -1L;
		} else if (lowerSValue.equals("0")) {
			// Allow this special value to be unit-less:
			return 0L;
		}

		// Any other input, including a bare number, is parsed from the untrimmed original string.
		// Surrounding spaces or an unknown suffix throw NumberFormatException.
		return Long.parseLong(sValue);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TimeValue timeValue = (TimeValue) o;
		// Equality is by total nanoseconds, so 1 second equals 1000 milliseconds. TimeUnit.toNanos
		// saturates at Long.MAX_VALUE, so very large durations in different units can compare
		// equal.
		return timeUnit.toNanos(duration) == timeValue.timeUnit.toNanos(timeValue.duration);
	}

	@Override
	public int hashCode() {
		// Hashes the same normalised nanos that equals compares, so equal values share a hash.
		long normalized = timeUnit.toNanos(duration);
		return (int) (normalized ^ (normalized >>> 32));
	}

	public static long nsecToMSec(long ns) {
		// Integer division truncates toward zero: 1,999,999 ns gives 1 ms.
		return ns / NSEC_PER_MSEC;
	}

	// Calculate TimeUnit conversions
	public static long nanos(long duration, TimeUnit timeUnit) {
		return timeUnit.toNanos(duration);
	}

	public static long micros(long duration, TimeUnit timeUnit) {
		return timeUnit.toMicros(duration);
	}

	public static long millis(long duration, TimeUnit timeUnit) {
		return timeUnit.toMillis(duration);
	}

	public static long seconds(long duration, TimeUnit timeUnit) {
		return timeUnit.toSeconds(duration);
	}

	public static long minutes(long duration, TimeUnit timeUnit) {
		return timeUnit.toMinutes(duration);
	}

	public static long hours(long duration, TimeUnit timeUnit) {
		return timeUnit.toHours(duration);
	}

	public static long days(long duration, TimeUnit timeUnit) {
		return timeUnit.toDays(duration);
	}

	public static double microsFrac(long duration, TimeUnit timeUnit) {
		return ((double) nanos(duration, timeUnit) / C1);
	}

	public static double millisFrac(long duration, TimeUnit timeUnit) {
		return ((double) nanos(duration, timeUnit) / C2);
	}

	public static double secondsFrac(long duration, TimeUnit timeUnit) {
		return ((double) nanos(duration, timeUnit) / C3);
	}

	public static double minutesFrac(long duration, TimeUnit timeUnit) {
		return ((double) nanos(duration, timeUnit) / C4);
	}

	public static double hoursFrac(long duration, TimeUnit timeUnit) {
		return ((double) nanos(duration, timeUnit) / C5);
	}

	public static double daysFrac(long duration, TimeUnit timeUnit) {
		return ((double) nanos(duration, timeUnit) / C6);
	}

	public static String getString(long duration) {
		return getString(duration, TimeUnit.MILLISECONDS, 1, VER0);
	}
	
	public static Tuple<Long, String> getTimeDuration(long startTime, long endTime, TimeUnit timeUnit) {
		// The difference is truncated to milliseconds before formatting; for example, 1,500 µs
		// becomes 1 ms.
		long duration = timeUnit.toMillis(endTime - startTime);
		return new Tuple<>(duration, getString(duration));
	}

	public static String getString(long duration, TimeUnit timeUnit, int precision, int version) {

		// A negative duration is printed as the raw number with no unit suffix.
		if (duration < 0) {
			return Long.toString(duration);
		}

		long durationInNanos = nanos(duration, timeUnit);

		if (durationInNanos == 0) {
			return "0s";
		}

		double value = durationInNanos;
		String suffix = "nanos";

		// Picks the largest unit not exceeding the duration, so the shown value is at least 1.
		// Example: 90 seconds is 9×10^10 ns, which is at least C4, giving 1.5 minutes, shown as
		// "1.5m". Below 1,000 ns the raw count keeps the "nanos" suffix.
		if (durationInNanos >= C6) {
			value = daysFrac(duration, timeUnit);
			suffix = "d";
		} else if (durationInNanos >= C5) {
			value = hoursFrac(duration, timeUnit);
			suffix = "h";
		} else if (durationInNanos >= C4) {
			value = minutesFrac(duration, timeUnit);
			suffix = "m";
		} else if (durationInNanos >= C3) {
			value = secondsFrac(duration, timeUnit);
			suffix = "s";
		} else if (durationInNanos >= C2) {
			value = millisFrac(duration, timeUnit);
			suffix = "ms";
		} else if (durationInNanos >= C1) {
			value = microsFrac(duration, timeUnit);
			suffix = version == TimeValue.VER0 ? "micros" : "us";
		}

		return formatDecimalsNew(value, suffix, precision);
	}

	// Keeps at most 'precision' decimals and drops a fraction that is all zeros
	private static String formatDecimalsNew(double value, String suffix, final int precision) {
		// Digits past precision are cut, not rounded: 1.99 with precision 1 gives "1.9", and 90.0
		// gives "90" because its kept fraction is all zeros.
		String stringValue = String.valueOf(value);
		int index = stringValue.indexOf('.') + 1;
		final int expoIndex = stringValue.indexOf('E');

		// String.valueOf uses E-notation at 10^7 and above or below 10^-3. Such values are printed
		// in full through BigDecimal, and precision is ignored.
		if (expoIndex != -1) {
			return BigDecimal.valueOf(value).toPlainString() + suffix;
		}

		final String afterDecimal = ((index + precision) >= stringValue.length()) ? stringValue.substring(index)
				: stringValue.substring(index, index + precision);

		// A precision of 0 always drops the fraction.
		if (precision == 0 || (index != -1 && (Long.parseLong(afterDecimal) == 0))) {
			return stringValue.substring(0, index - 1) + suffix;
		}

		return ((index + precision) >= stringValue.length()) ? stringValue + suffix
				: stringValue.substring(0, index + precision) + suffix;
	}

	// Keeps one decimal (kept with the exponent, if any) and drops it when it is zero
	private static String format1Decimals(final double value, String suffix) {
		String stringValue = String.valueOf(value);
		int index = stringValue.indexOf('.') + 1;
		final int expoIndex = stringValue.indexOf('E');
		final char fraction = stringValue.charAt(index);

		if (fraction == '0') {
			if (expoIndex != -1) {
				return stringValue.substring(0, index - 1) + stringValue.substring(expoIndex) + suffix;
			} else {
				return stringValue.substring(0, index - 1) + suffix;
			}
		}

		if (expoIndex != -1) {
			return stringValue.substring(0, index) + fraction + stringValue.substring(expoIndex) + suffix;
		}

		return stringValue.substring(0, index) + fraction + suffix;
	}

}
