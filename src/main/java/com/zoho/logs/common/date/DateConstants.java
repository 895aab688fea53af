/*
 * Holds shared time constants (millisecond, microsecond, second and minute spans, day-type codes
 * and dimension names) and the TimeDimensions enum. Each dimension pairs a StartEndTime function
 * that maps an epoch-millisecond time to the start of its bucket, a function for the end of that
 * bucket, and a fixed span. Callers pick a dimension, directly or by its ordinal, and then ask it
 * for the bounds of the bucket that holds a given time.
 */
package com.zoho.logs.common.date;

import java.util.function.Function;

public class DateConstants
{
	/**
	 * Each constant's ordinal doubles as its stored number. Inserting or reordering constants
	 * changes the numbers that getNumber returns and that getName accepts.
	 */
	public enum TimeDimensions
	{
		/**
		 * The third argument is a span in milliseconds, fixed by multiplication rather than by
		 * calendar rules. Day keeps 365 * 86,400,000 = 31,536,000,000 ms, week keeps twice that,
		 * and month, quarter and year keep five times that.
		 */
		day(StartEndTime::getDayStartTime, StartEndTime::getDayEndTime,365 * ONE_DAY_IN_MILLIS),
		week(StartEndTime::getWeekStartTime, StartEndTime::getWeekEndTime, 2 * 365 * ONE_DAY_IN_MILLIS),
		month(StartEndTime::getMonthStartTime, StartEndTime::getMonthEndTime, 5 * 365 * ONE_DAY_IN_MILLIS),
		quarter(StartEndTime::getQuarterStartTime, StartEndTime::getQuarterEndTime, 5 * 365 * ONE_DAY_IN_MILLIS),
		year(StartEndTime::getYearStartTime, StartEndTime::getYearEndTime, 5 * 365 * ONE_DAY_IN_MILLIS);

		private final Function<Long, Long> startTimeFn;
		private final Function<Long, Long> endTimeFn;
		private Long persistTime ;
		private TimeDimensions(Function<Long, Long> startTime, Function<Long, Long> endTime, Long persistTime)
		{
			this.startTimeFn = startTime;
			this.endTimeFn = endTime;
			this.persistTime = persistTime;
		}

		/**
		 * Indexes values() by ordinal, so type must be 0 to 4; anything else throws
		 * ArrayIndexOutOfBoundsException. For example, 2 gives "month", in the lower case of the
		 * constant name.
		 */
		public static String getName(int type)
		{
			return TimeDimensions.values()[type].name();
		}

		public int getNumber()
		{
			return this.ordinal();
		}

		/**
		 * Both bound methods only forward to the function given at construction, so the bucket
		 * rules live entirely in StartEndTime.
		 */
		public Long getStartTime(long timeInMillis)
		{
			return startTimeFn.apply(timeInMillis);
		}

		public Long getEndTime(long timeInMillis)
		{
			return endTimeFn.apply(timeInMillis);
		}

		public Long getPersistTime()
		{
			return persistTime;
		}
	}

	public static final int ZERO_SEC = 0;
	public static final int ONE_HUNDRED_MILLIS = 100;
	public static final int HALF_SEC_IN_MILLIS = 500;
	public static final int ONE_SEC_IN_MILLIS = 1000;
	public static final int TWO_SEC_IN_MILLIS = 2000;
	public static final int FIVE_SEC_IN_MILLIS = 5000;
	public static final int SIX_SEC_IN_MILLIS = 6000;
	public static final int EIGHT_SEC_IN_MILLIS = 8000;
	public static final int TEN_SEC_IN_MILLIS = 10000;
	public static final int TWENTY_SEC_IN_MILLIS = 20000;
	public static final int THIRTY_SEC_IN_MILLIS = 30000;
	/**
	 * From here on the values are long, and each builds on the one before, so ONE_DAY_IN_MILLIS is
	 * 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public static final long ONE_MINUTE_IN_MILLIS = 60 * ONE_SEC_IN_MILLIS;
	public static final long TWO_MINUTE_IN_MILLIS = 2 * ONE_MINUTE_IN_MILLIS;
	public static final long FIVE_MINUTE_IN_MILLIS = 5 * ONE_MINUTE_IN_MILLIS;
	public static final long TEN_MINUTE_IN_MILLIS = 10 * ONE_MINUTE_IN_MILLIS;
	public static final long FIFTEEN_MINUTE_IN_MILLIS = 15 * ONE_MINUTE_IN_MILLIS;
	public static final long TWENTY_FIVE_MINUTE_IN_MILLIS = 25 * ONE_MINUTE_IN_MILLIS;
	public static final long THIRTY_MINUTE_IN_MILLIS = 30 * ONE_MINUTE_IN_MILLIS;
	public static final long ONE_HOUR_IN_MILLIS = 60 * ONE_MINUTE_IN_MILLIS;
	public static final long TWO_HOUR_IN_MILLIS = 2 * ONE_HOUR_IN_MILLIS;
	public static final long THREE_HOUR_IN_MILLIS = 3 * ONE_HOUR_IN_MILLIS;
	public static final long SIX_HOUR_IN_MILLIS = 6 * ONE_HOUR_IN_MILLIS;
	public static final long TWELVE_HOUR_IN_MILLIS = 12 * ONE_HOUR_IN_MILLIS;
	public static final long ONE_DAY_IN_MILLIS = 24 * ONE_HOUR_IN_MILLIS;
	public static final long TWO_DAYS_IN_MILLIS = 2 * ONE_DAY_IN_MILLIS;
	public static final long FIVE_DAYS_IN_MILLIS = 5 * ONE_DAY_IN_MILLIS;
	public static final long SIX_DAYS_IN_MILLIS = 6 * ONE_DAY_IN_MILLIS;
	public static final long TEN_DAYS_IN_MILLIS = 10 * ONE_DAY_IN_MILLIS;
	public static final long FIFTEEN_DAYS_IN_MILLIS = 15 * ONE_DAY_IN_MILLIS;
	public static final long ONE_WEEK_IN_MILLIS = 7 * ONE_DAY_IN_MILLIS;
	/**
	 * Month and year are fixed at 30 and 365 days and ignore month length and leap years.
	 */
	public static final long ONE_MONTH_IN_MILLIS = 30 * ONE_DAY_IN_MILLIS;
	public static final long ONE_YEAR_IN_MILLIS = 365 * ONE_DAY_IN_MILLIS;
	public static final long TWO_YEARS_IN_MILLIS = 2 * ONE_YEAR_IN_MILLIS;
	public static final long FIVE_YEARS_IN_MILLIS = 5 * ONE_YEAR_IN_MILLIS;

	public static final int ONE_MILLIS_IN_MICROS = 1000;
	public static final int ONE_SEC_IN_MICROS = ONE_MILLIS_IN_MICROS * ONE_SEC_IN_MILLIS;
	public static final int ONE_MIN_IN_MICROS = 60 * ONE_SEC_IN_MICROS;
	/**
	 * The 60L switches to long arithmetic: one hour is 3,600,000,000 micros, above the int maximum
	 * of 2,147,483,647, while one minute (60,000,000) still fits in an int.
	 */
	public static final long ONE_HOUR_IN_MICROS = 60L * ONE_MIN_IN_MICROS;
	public static final long ONE_DAY_IN_MICROS = 24 * ONE_HOUR_IN_MICROS;
	public static final long ONE_WEEK_IN_MICROS = 7L * ONE_DAY_IN_MICROS;

	public static final long ONE_MINUTE_IN_SECONDS = 60;
	public static final long ONE_HOUR_IN_MINUTES = 60;
	public static final long FIVE_MINUTE_IN_SECONDS = 5 * 60;

	public static final int ONE_DAY_IN_HOURS = 24;

	public static final int ANY_DAY = 0;
	public static final int WEEK_DAY = 1;
	public static final int WEEK_END = 2;

	public static final String DAY = "DAY";
	public static final String WEEK = "WEEK";
	public static final String MONTH = "MONTH";
	public static final String QUARTER = "QUARTER";
	public static final String YEAR = "YEAR";
}
