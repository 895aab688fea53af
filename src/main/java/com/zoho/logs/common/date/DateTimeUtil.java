/*
 * Reads the current time from the system clock and the default calendar, and holds fixed unit
 * tables. TimeParts gives each unit a label in one of the three TimeModes, and TIMES, TIME_STRING
 * and TIME_MAP list units from year down to second with their lengths in milliseconds.
 */
package com.zoho.logs.common.date;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Current time and the unit tables that DateUtil and DurationUtil build their texts from.
 */
public class DateTimeUtil
{
	public enum TimeParts 
	{
		MILLISECOND("ms", "msec", "millisecond"),
		SECOND("s", "sec", "second"),
		MINUTE("m", "min", "minute"),
		HOUR("h", "hr", "hour"),
		DAY("d", "day", "day"),
		WEEK("w", "wk", "week");
		
		private final String shortFormat;
		private final String mediumFormat;
		private final String longFormat;
		
		private TimeParts(String shortFormat, String mediumFormat, String longFormat)
		{
			this.shortFormat = shortFormat;
			this.mediumFormat = mediumFormat;
			this.longFormat = longFormat;
		}
		
		/**
		 * Every TimeModes constant has its own case, so the empty string after the switch is
		 * reached only if a mode is added without one.
		 */
		public String getValue(TimeModes mode)
		{
			switch(mode)
			{
				case SHORT:
					return shortFormat;
				case MEDIUM:
					return mediumFormat;
				case LONG:
					return longFormat;
				default:
				break;
			}
			return "";
		}
		/**
		 * Only appends "s", so HOUR gives "hours" in LONG mode but "hs" in SHORT mode.
		 */
		public String getPluralValue(TimeModes mode)
		{
			return getValue(mode) + "s";
		}
	}
	
	public enum TimeModes 
	{
		SHORT, MEDIUM, LONG
	}
	
	/**
	 * Matches TIME_STRING by position: index 0 is a 365-day year (31536000000 ms), and a month is
	 * a fixed 30 days. Arrays.asList gives a fixed-size list.
	 */
	public static final List<Long> TIMES = Arrays.asList(new Long[]{TimeUnit.DAYS.toMillis( 365 ),
																TimeUnit.DAYS.toMillis( 30 ),
																TimeUnit.DAYS.toMillis( 7 ),
																TimeUnit.DAYS.toMillis( 1 ),
																TimeUnit.HOURS.toMillis( 1 ),
																TimeUnit.MINUTES.toMillis( 1 ),
																TimeUnit.SECONDS.toMillis( 1 )} );
	
	public static final List<String> TIME_STRING = Arrays.asList(new String[]{"year",
																	"month",
																	"week",
																	"day",
																	"hour",
																	"minute",
																	"second"} );
	
	/**
	 * LinkedHashMap keeps insertion order, so iteration runs from the largest unit to the
	 * smallest, as in TIME_STRING.
	 */
	public static final Map<String, Long> TIME_MAP = new LinkedHashMap<String, Long>();
	static
	{
		TIME_MAP.put( "year", TimeUnit.DAYS.toMillis( 365 ));
		TIME_MAP.put( "month", TimeUnit.DAYS.toMillis( 30 ));
		TIME_MAP.put( "week", TimeUnit.DAYS.toMillis( 7 ));
		TIME_MAP.put( "day", TimeUnit.DAYS.toMillis( 1 ));
		TIME_MAP.put( "hour", TimeUnit.HOURS.toMillis( 1 ));
		TIME_MAP.put( "minute", TimeUnit.MINUTES.toMillis( 1 ));
		TIME_MAP.put( "second", TimeUnit.SECONDS.toMillis( 1 ));
	}
	
	public static long getCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}
	
	public static long getCurrentTimeNanos()
	{
		// Counts from an arbitrary origin, so it is only useful for measuring intervals, not as a
		// wall-clock time.
		return System.nanoTime();
	}
	
	public static int getCurrentHourOnly()
	{
		// Uses the default time zone, on a 24-hour clock from 0 to 23.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
	
	public static int getCurrentMinuteOnly()
	{
		return Calendar.getInstance().get(Calendar.MINUTE);
	}
	
	/**
	 * Milliseconds from now until futureTimeMillis; negative once that time has passed.
	 */
	public static long getTimeDiffForFutureDateTime(long futureTimeMillis)
	{
		return futureTimeMillis - getCurrentTimeMillis();
	}
	
	public static long secondsToMillis(long seconds)
	{
		return TimeUnit.SECONDS.toMillis(seconds);
	}
}
