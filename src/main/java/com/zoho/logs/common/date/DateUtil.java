/*
 * Date and time helpers for a log-processing program: current-time lookup, building instants from
 * date parts or strings, calendar field extraction, relative and human-readable durations,
 * detection and parsing of timestamps inside raw log lines, and day, month and year range checks.
 * Most methods read "now" through getCurrentTimeMillis, so a non-zero value set with
 * setCurrentTimeInMills freezes the clock for all of them, while some still read the real clock
 * through Calendar.getInstance or new Date. Log-line parsing runs getTimeStampPattern over the
 * ordered TIMESTAMP_MAP, then getTimeStamp parses the match. Calendars use the JVM default zone
 * unless a TimeZone is passed.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.date.DateTimeUtil.TimeModes;
import com.zoho.logs.common.date.DateTimeUtil.TimeParts;
import com.zoho.logs.common.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zoho.logs.common.date.DateTimeUtil.TIMES;
import static com.zoho.logs.common.date.DateTimeUtil.TIME_MAP;
import static com.zoho.logs.common.date.DateTimeUtil.TIME_STRING;

public class DateUtil
{
	private static final String MSECS = "msecs";
	private static final String MSEC = "msec";
	private static final String SECS = "secs";
	private static final String SEC = "sec";
	private static final String MINS = "mins";
	private static final String MIN = "min";
	private static final String HRS = "hrs";
	private static final String HR = "hr";
	private static final String DAYS = "days";
	private static final String DAY = "day";
	private static final String WEEKS = "weeks";
	private static final String WEEK = "week";
	/**
	 * Calendar DAY_OF_WEEK values, 1 (Sunday) through 7 (Saturday); getAllDays returns this same
	 * array.
	 */
	private static final int[] ALL_DAYS = {1,2,3,4,5,6,7};
	
	/**
	 * Captured once when the class loads, so getServerTimeZoneOffset keeps using this zone even if
	 * the JVM default changes later.
	 */
	private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
	
	/**
	 * Override for the current time; 0 means no override, so getCurrentTimeMillis falls back to
	 * DateTimeUtil.
	 */
	private static long currentTimeInMillis=0;
	
	public static void setCurrentTimeInMills(long time)
	{
		// Passing 0 removes the override and restores the clock from DateTimeUtil.
		currentTimeInMillis = time;
	}
	
	public static long getCurrentTimeMillis()
	{
		return currentTimeInMillis != 0 ? currentTimeInMillis : DateTimeUtil.getCurrentTimeMillis();
	}
	
	public static String getCurrentTimeInReadableFormatWithTimeZone()
	{
		return getTimeInReadableFormatWithTimeZone(getCurrentTimeMillis());
	}
	
	public static String getTimeInReadableFormatWithTimeZone(long millis)
	{
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z.format(millis);
	}
	
	public static String getTimeInReadableFormatWithTimeZone(long millis, TimeZone timeZone)
	{
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z.format(millis, timeZone);
	}
	
	public static String getTimeInReadableFormatWithoutTimeZone(long millis)
	{
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(millis);
	}
	
	public static long getTimeInMillis(int year, int month, int day)
	{
		return getTimeInMillis(year, month, day, 0, 0);
	}
	
	public static long getTimeInMillis(int year, int month, int day, int hour)
	{
		return getTimeInMillis(year, month, day, hour, 0);
	}
	/**
	 * Seconds and milliseconds are fixed at 0, and the JVM default zone is used.
	 */
	public static long getTimeInMillis(int year, int month, int day, int hour, int minute)
	{
		return getTimeInMillis(year, month, day, hour, minute, 0, 0);
	}
	
	public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int seconds, TimeZone timezone)
	{
		return getCalendarInstance(year, month, day, hour, minute, seconds, 0, timezone).getTimeInMillis();
	}
	
	public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int seconds, int millisecond)
	{
		return getCalendarInstance(year, month, day, hour, minute, seconds, millisecond).getTimeInMillis();
	}

	/**
	 * Month is 1-based here and converted to Calendar's 0-based month, so month 12 becomes
	 * Calendar.DECEMBER (11); every field is overwritten, so nothing of the current time survives.
	 */
	public static Calendar getCalendarInstance(int year, int month, int day, int hour, int minute, int seconds, int millisecond)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar;
	}

	public static Calendar getCalendarInstance(int year, int month, int day, int hour, int minute, int seconds, int millisecond, TimeZone timezone)
	{
		Calendar calendar = Calendar.getInstance();
		// The zone is applied before the fields so the year-to-millisecond values are taken as
		// local time in that zone.
		calendar.setTimeZone(timezone);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar;
	}


	/**
	 * Expects date as day/month/year and time as hour:minute, e.g. "25/12/2014" and "10:30" give
	 * 25 Dec 2014 10:30:00.000 in the default zone; a missing part throws
	 * ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException.
	 */
	public static long getTimeInMillisFromQueryDateTime(String date, String time)
	{
		String[] timeParts = time.split(":");

		String[] dateParts = date.split("/");

		return getTimeInMillis(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0]), Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]));
	}
	
	/**
	 * Expects date as year-month-day and time as hour:minute:second:millis with four
	 * colon-separated parts, e.g. "2015-05-10" and "00:00:03:211", read as local time in timeZone.
	 */
	public static long getTimeTillMsInMillis(String date, String time,TimeZone timeZone)
	{
		String[] dateElements = date.split("-");
		
		String[] timeElements = time.split(":");
		return getCalendarInstance(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]), Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[2]), Integer.parseInt(timeElements[3]), timeZone).getTimeInMillis();
	}

	/**
	 * Time Stamp parser such as 
	 * 	String datetime = "2015-05-10 00:00:03,211 -0700";
	 * 	String timestampPattern = "yyyy-MM-dd HH:mm:ss,SSS ZZZZ";
	 * @param timeStampStr	Time Stamp String
	 * @param timeStampPattern	Pattern of String
	 * @return	Time Stamp in long
	 */
	@Deprecated
	public static long parseTimeFromTimeStamp(String timeStampStr, String timeStampPattern) throws ParseException
	{
		// A new formatter is built per call; the result is in the default zone unless the pattern
		// carries an offset, as in the javadoc example.
		SimpleDateFormat sdf = new SimpleDateFormat(timeStampPattern);
		return sdf.parse(timeStampStr).getTime();
	}

	/**
	 * For patterns with no year: the parsed date gets the current year, except that on 1 January a
	 * parsed 31 December is placed in the previous year, so a record stamped "Dec 31 23:59:59"
	 * read just after midnight lands in the old year rather than almost a year ahead.
	 */
	public static long getTimeInMillisWithoutYear(String timeStampStr, String timeStampPattern) throws Exception
	{
		// Today's month and day are read before the calendar is overwritten by the parsed value.
		Calendar calendar = getCalendarInstance(getCurrentTimeMillis());
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStampPattern);
		calendar.setTime(simpleDateFormat.parse(timeStampStr));
		
		if(month == 0 && day == 1 && calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DATE) == 31)
		{
			year = year - 1;
		}
		
		calendar.set(Calendar.YEAR, year);
		return calendar.getTimeInMillis();
	}

	public static long getSecondInMillis(long timestamp)
	{
		// Drops only the millisecond field, e.g. 12:00:05.789 becomes 12:00:05.000.
		Calendar calender = getCalendarInstance(timestamp);
		calender.set(Calendar.MILLISECOND, 0);
		return calender.getTimeInMillis();
	}

	public static int getMinuteOnly(long timestamp)
	{
		return getCalendarInstance(timestamp).get(Calendar.MINUTE);
	}

	public static int getCurrentMinuteOnly()
	{
		return DateTimeUtil.getCurrentMinuteOnly();
	}

	public static int getCurrentHourOnly()
	{
		return DateTimeUtil.getCurrentHourOnly();
	}

	public static int getHourOnly(long time)
	{
		return getCalendarInstance(time).get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Reads the real clock through Calendar.getInstance, not the override from
	 * setCurrentTimeInMills.
	 */
	public static long getPreviousDateInMillis()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTimeInMillis();
	}

	public static long getPreviousMonthInMillis(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}

	public static long getPreviousYearInMillis(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.YEAR, -1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Positive for past times and negative for future ones; TimeUnit.convert truncates, so 90,000
	 * ms in MINUTES gives 1.
	 */
	public static long getTimeDiff(long time, TimeUnit unit)
	{
		long diff = (getCurrentTimeMillis() - time);
		return unit.convert(diff, TimeUnit.MILLISECONDS);
	}

	public static boolean isCurrentHour(long time)
	{
		// Both checks are needed: the hour of day alone repeats every day, and the 3,600,000 ms
		// window alone can span two clock hours.
		return (getCurrentTimeMillis() - time) <= 3600000 && getCurrentHourOnly() == getHourOnly(time);
	}

	/**
	 * The first separator found in the order '-', '_', ',', '/' decides the split, so "2015-05_10"
	 * splits on '-' only; a string with none of them, or null input, yields null.
	 */
	public static String[] parseUserDateString(String date)
	{
		if (date != null)
		{
			String[] dateparams = null;

			if (date.contains("-"))
			{
				dateparams = date.split("-");
			}
			else if (date.contains("_"))
			{
				dateparams = date.split("_");
			}
			else if (date.contains(","))
			{
				dateparams = date.split(",");
			}
			else if (date.contains("/"))
			{
				dateparams = date.split("/");
			}

			return dateparams;
		}

		return null;
	}

	public static long convertMillisToSeconds(long millis)
	{
		return TimeUnit.MILLISECONDS.toSeconds(millis);
	}
	
	public static String getServerDateAndTime()
	{
		// Uses new Date(), so the override from setCurrentTimeInMills does not apply here.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	public static int getServerTimeZoneOffset()
	{
		// Offset in milliseconds for the current instant, so it includes any daylight saving shift
		// in effect then.
		return DEFAULT_TIME_ZONE.getOffset(getCurrentTimeMillis());
	}
	
	public static String getServerTimeZone() {
		return getServerTimeZone(TimeZone.SHORT);
	}

	/**
	 * Returns the server time zone based on the specified style
	 *
	 * @param type the style of the display name, one of {@link java.util.TimeZone#LONG}
	 *             or {@link java.util.TimeZone#SHORT}
	 * @return the zone id for {@link java.util.TimeZone#LONG}, otherwise the display name in the given style
	 */
	public static String getServerTimeZone(int type) {
		Calendar calendar = Calendar.getInstance();
		// The display name follows whether daylight saving is in effect right now, per the current
		// DST_OFFSET.
		boolean daylight = calendar.get(Calendar.DST_OFFSET) != 0;

		return TimeZone.LONG == type ? calendar
										.getTimeZone()
										.toZoneId()
										.toString() :
										calendar.getTimeZone()
												.getDisplayName(daylight, type);
	}

	/**
	 * Checks whether the time is elapsed from the time when the last action performed
	 */
	public static boolean isTimeReached(long lastAddedMillis, int minsToCheck)
	{
		// Strictly greater: exactly minsToCheck minutes elapsed is not yet reached; 60000L keeps
		// the multiplication in long.
		return getCurrentTimeMillis() - lastAddedMillis > (minsToCheck * 60000L) ? true : false;
	}

	/**
	 * Checks whether the time is elapsed from the time when the last action performed
	 */
	public static boolean isTimeReached(long lastAddedMillis, long duration, TimeUnit timeUnit)
	{
		return getCurrentTimeMillis() - lastAddedMillis > timeUnit.toMillis(duration) ? true : false;
	}

	/**
	 * Checks whether the time is not elapsed from the time when the last action performed
	 */
	public static boolean isTimeNotReached(long lastAddedMillis, long duration, TimeUnit timeUnit)
	{
		return !isTimeReached(lastAddedMillis, duration, timeUnit);
	}

	/**
	 * Quarter of the hour from the minute field; the first bucket covers minutes 0 to 15 (16
	 * values), so minute 15 gives 1, minute 16 gives 2 and minutes 46 to 59 give 4.
	 */
	public static int getQuarter(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int min = calendar.get(Calendar.MINUTE);
		if (min >= 0 && min <= 15)
		{
			return 1;
		}
		else if (min > 15 && min <= 30)
		{
			return 2;
		}
		else if (min > 30 && min <= 45)
		{
			return 3;
		}
		else
		{
			return 4;
		}
	}

	/**
	 * Same layout as getTimeTillMsInMillis but with hour:minute:second only; milliseconds are
	 * fixed at 0.
	 */
	public static long getTimeInMillis(String date, String time,TimeZone timeZone)
	{
		String[] dateElements = date.split("-");
		
		String[] timeElements = time.split(":");
		return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]), Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[2]),timeZone);
	}

	/**
	 * Get the time in millis with default system time zone
	 * 
	 * @param date
	 *            in YYYY-MM-dd format
	 */
	public static long getTimeInMillis(String date)
	{
		String[] dateElements = date.split("-");

		return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]));
	}

	/**
	 * Return the day type
	 * 
	 * @return 1 for week day 2 for week end
	 */
	public static int getDayType(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

		// 2 -> monday and 6 -> friday
		if (currentDay >= 2 && currentDay <= 6)
		{
			return 1;
		}
		// else return week end
		return 2;
	}

	/**
	 * On a weekday this counts days to Saturday (7): Monday (2) gives 5 and Friday (6) gives 1;
	 * weekend days give 0.
	 */
	public static int getDaysForNextWeekEndDay(long time)
	{
		if (getDayType(time) == 2)
		{
			return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return 7 - calendar.get(Calendar.DAY_OF_WEEK);
	}

	public static int getDaysForNextWeekDay(long time)
	{
		if (getDayType(time) == 1)
		{
			return 0;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		// Only weekend days reach here: Sunday (1) is one day before Monday, Saturday (7) two.
		return calendar.get(Calendar.DAY_OF_WEEK) == 1 ? 1 : 2;
	}

	/**
	 * Strings are parsed as decimal longs; anything else is cast, so null returns null and a
	 * non-Long object throws ClassCastException.
	 */
	public static Long getTimeStampAsLong(Object time)
	{
		if (time instanceof String)
		{
			return Long.parseLong((String) time);
		}
		else
		{
			return (Long) time;
		}
	}

	public static String humanReadableRelativeTime(long timeInMillis)
	{
		return humanReadableRelativeTime(timeInMillis, getCurrentTimeMillis());
	}

	public static String humanReadableRelativeTime(long timeInMillis, long endtime)
	{
		// 0 is treated as "no time recorded" rather than the epoch.
		if (timeInMillis == 0)
			return "never";
		long duration = endtime - timeInMillis;

		boolean isFuture = false;
		// A time after endtime is reported with " left" instead of " ago", using the absolute
		// difference.
		if (duration < 0)
		{
			isFuture = true;
			duration = -duration;
		}

		StringBuilder res = new StringBuilder();
		// TIMES and TIME_STRING are read as parallel lists: the first entry in list order whose
		// whole quotient is positive decides the text, e.g. a 2-unit quotient gives "2 <label>s
		// ago", and the loop stops there.
		for (int i = 0; i < TIMES.size(); i++)
		{
			Long current = TIMES.get(i);
			long temp = duration / current;
			if (temp > 0)
			{
				res.append(temp).append(" ").append(TIME_STRING.get(i)).append(temp > 1 ? "s" : "").append(isFuture ? " left" : " ago");
				break;
			}
		}
		// Empty when the duration is smaller than every entry in TIMES.
		if (StringUtil.isEmpty(res.toString()))
		{
			return "just now";
		}
		else
		{
			return res.toString();
		}
	}
	
	/**
	 * Expects "<integer> <unit>", e.g. "3 days" gives 3 × 86,400,000 = 259,200,000; unit matching
	 * ignores case, and any unit not listed is treated as seconds.
	 */
	public static long getTimeInMillisFromHumanReadableString(String humanReaderable)
	{
		String timeAndUnit[]  = humanReaderable.split(" ");
		
		int time = Integer.parseInt(timeAndUnit[0]);
		String unit = timeAndUnit[1];
		long millis ;
		
		if(unit.equalsIgnoreCase(WEEKS) || unit.equalsIgnoreCase(WEEK))
		{
			millis = time * 7 * 24L * 60 * 60 *1000;
		}
		
		else if(unit.equalsIgnoreCase(DAYS)|| unit.equalsIgnoreCase(DAY))
		{
			millis = time * 24L * 60 * 60 *1000;
		}
		
		else if(unit.equalsIgnoreCase("hours")|| unit.equalsIgnoreCase("hour"))
		{
			millis = time * 60L * 60 *1000;
		}
		
		else if(unit.equalsIgnoreCase("minutes")|| unit.equalsIgnoreCase("minute"))
		{
			millis = time * 60L *1000;
		}
		
		else
		{
			millis = time * 1000;
		}
		
		return millis;
	}

	/**
	 * Breaks duration into TIME_MAP units in the map's iteration order, subtracting each used
	 * unit, and stops once maxLevel non-zero parts are written, e.g. with units in descending
	 * order 3,723,000 ms and maxLevel 2 gives "1 hour, 2 minutes".
	 */
	public static String toRelative(long duration, int maxLevel)
	{
		StringBuilder res = new StringBuilder();
		int level = 0;
		for (Map.Entry<String, Long> time : TIME_MAP.entrySet())
		{
			long timeDelta = duration / time.getValue();
			if (timeDelta > 0)
			{
				res.append(timeDelta).append(" ")
						.append(time.getKey())
						.append(timeDelta > 1 ? "s" : "")
						.append(", ");
				duration -= time.getValue() * timeDelta;
				level++;
			}
			if (level == maxLevel)
			{
				break;
			}
		}
		if ("".equals(res.toString()))
		{
			return "0 seconds";
		}
		else
		{
			// Removes the trailing ", " left by the last appended part.
			res.setLength(res.length() - 2);
			return res.toString();
		}
	}

	/**
	 * Returns {number, unit label} for the single largest non-zero unit, with labels from
	 * TimeParts in the given mode; a zero duration yields {"-", ""}. Weeks wrap at 52, so 53 weeks
	 * gives 1 week.
	 */
	public static String[] humanReadablePartsTruncated(long timeDiff, TimeModes mode, boolean isSingularNeeded)
	{
		String timePart = "";
		String formatPart = "";
		long millis = (timeDiff % 1000);
		timeDiff = (timeDiff) / 1000;
		long seconds = timeDiff % 60;
		timeDiff = (timeDiff / 60);
		long minutes = timeDiff % 60;
		timeDiff = (timeDiff / 60);
		long hours = timeDiff % 24;
		timeDiff = (timeDiff / 24);
		long days = timeDiff % 7;
		timeDiff = (timeDiff / 7);
		long weeks = timeDiff % 52;

		if (weeks > 0)
		{
			timePart += weeks;
			if(isSingularNeeded)
			{
				// With isSingularNeeded false the plural label is always used, even for a count of
				// 1.
				formatPart += (weeks == 1 ? TimeParts.WEEK.getValue(mode) : TimeParts.WEEK.getPluralValue(mode) );
			}
			else
			{
				formatPart += TimeParts.WEEK.getPluralValue(mode);
			}
		}
		else if (days > 0)
		{
			timePart += days;
			if(isSingularNeeded)
			{
				formatPart += (days == 1 ? TimeParts.DAY.getValue(mode) : TimeParts.DAY.getPluralValue(mode) );
			}
			else
			{
				formatPart += TimeParts.DAY.getPluralValue(mode);
			}
		}
		else if (hours > 0)
		{
			timePart += hours;
			if(isSingularNeeded)
			{
				formatPart += (hours == 1 ? TimeParts.HOUR.getValue(mode) : TimeParts.HOUR.getPluralValue(mode) );
			}
			else
			{
				formatPart += TimeParts.HOUR.getPluralValue(mode);
			}
		}
		else if (minutes > 0)
		{
			// Seconds round the minute count: 2 min 40 s becomes 3; 59 min 30 s becomes 60, which
			// is then shown as 1 of the HOUR unit.
			minutes = (seconds >= 30) ? (minutes+1) : minutes;
			timePart += (minutes == 60 ? 1 : minutes);
			if(isSingularNeeded)
			{
				formatPart += (minutes == 60 ? TimeParts.HOUR.getValue(mode) : minutes == 1 ? TimeParts.MINUTE.getValue(mode) : TimeParts.MINUTE.getPluralValue(mode) );
			}
			else
			{
				formatPart += (minutes == 60 ? TimeParts.HOUR : TimeParts.MINUTE).getPluralValue(mode);
			}
		}
		else if ("".equals(timePart) && seconds > 0)
		{
			timePart += seconds;
			if(isSingularNeeded)
			{
				formatPart += (seconds == 1 ? TimeParts.SECOND.getValue(mode) : TimeParts.SECOND.getPluralValue(mode) );
			}
			else
			{
				formatPart += TimeParts.SECOND.getPluralValue(mode);
			}
		}
		else if ("".equals(timePart) && millis > 0)
		{
			timePart += millis;
			if(isSingularNeeded)
			{
				formatPart += (millis == 1 ? TimeParts.MILLISECOND.getValue(mode) : TimeParts.MILLISECOND.getPluralValue(mode) );
			}
			else
			{
				formatPart += TimeParts.MILLISECOND.getPluralValue(mode);
			}
		}
		else if("".equals(timePart))
		{
			timePart = "-";
		}
        return new String[] { timePart, formatPart };
	}

	/**
	 * Same unit selection and rounding as humanReadablePartsTruncated but with the short unit
	 * names from this class and a trailing space, e.g. 3,725,000 ms gives "1 hr " because only the
	 * largest non-zero unit is kept; zero gives "-  ".
	 */
	public static String humanReadable(long timeDiff)
    {
        String humanReadable = "";
        String timePart = "";
        String formatPart = "";
		long millis = (timeDiff % 1000);
		timeDiff = (timeDiff) / 1000;
        long seconds = timeDiff % 60;
		timeDiff = (timeDiff / 60);
        long minutes = timeDiff % 60;
		timeDiff = (timeDiff / 60);
        long hours = timeDiff % 24;
		timeDiff = (timeDiff / 24);
        long days = timeDiff % 7;
		timeDiff = (timeDiff / 7);
        long weeks = timeDiff % 52;
        if (weeks > 0)
        {
        	timePart = String.valueOf(weeks);
            formatPart = (weeks == 1 ? WEEK : WEEKS);
            humanReadable += timePart + " " + formatPart + " ";
        }
        else if (days > 0)
        {
        	timePart = String.valueOf(days);
            formatPart = (days == 1 ? DAY : DAYS);
            humanReadable += timePart + " " + formatPart + " ";
        }
        else if (hours > 0)
        {
        	timePart = String.valueOf(hours);
            formatPart = (hours == 1 ? HR : HRS);
            humanReadable += timePart + " " + formatPart + " ";
        }
        else if (minutes > 0)
        {
        	minutes = (seconds >= 30) ? (minutes+1) : minutes;
        	timePart = String.valueOf(minutes == 60 ? 1 : minutes);
            formatPart = (minutes == 60 ? HR : minutes == 1 ? MIN : MINS);
            humanReadable += timePart + " " + formatPart + " ";
        }
        if ("".equals(humanReadable) && seconds > 0)
        {
        	timePart = String.valueOf(seconds);
            formatPart = (seconds == 1 ? SEC : SECS);
            humanReadable += timePart + " " + formatPart + " ";
        }
        if ("".equals(humanReadable) && millis > 0)
        {
        	timePart = String.valueOf(millis);
            formatPart = (millis == 1 ? MSEC : MSECS);
            humanReadable += timePart + " " + formatPart + " ";
        }
        // timePart is still empty only when every unit was zero, so "-" stands in for the number
        // with an empty unit.
        if("".equals(timePart))
		{
        	timePart = "-";
        	humanReadable += timePart + " " + formatPart + " ";
		}
        return humanReadable;
    }
	
	/**
	 * Unlike humanReadable, every non-zero unit from weeks down to minutes is listed, e.g. 1 day 2
	 * h 5 min gives "1 day 2 hrs 5 mins "; seconds and millis appear only when nothing larger did,
	 * and zero returns "-".
	 */
	public static String humanReadableCorrected(long timeDiff)
    {
        String humanReadable = "";
        long millis = (timeDiff % 1000);
        timeDiff = (timeDiff) / 1000;
        long seconds = timeDiff % 60;
        timeDiff = (timeDiff / 60);
        // 59 min and 30 s or more rounds up into the next hour, so 59 min 45 s shows as "1 hr".
        timeDiff = (timeDiff % 60 == 59 && seconds >= 30) ? (timeDiff+1) : timeDiff;
        long minutes = timeDiff % 60;
        timeDiff = (timeDiff / 60);
        long hours = timeDiff % 24;
        timeDiff = (timeDiff / 24);
        long days = timeDiff % 7;
        timeDiff = (timeDiff / 7);
        long weeks = timeDiff % 52;
        if (weeks > 0)
        	humanReadable +=  weeks + " " + (weeks == 1 ? WEEK : WEEKS) + " ";
        if (days > 0)
        	humanReadable += days + " " + (days == 1 ? DAY : DAYS) + " ";
        if (hours > 0)
        	humanReadable += hours + " " + (hours == 1 ? HR : HRS) + " ";
        if (minutes > 0)
        {
        	// Seconds round the minute up here as well; the 59-minute case was already carried
        	// into the hour above, so this can give at most 59.
        	minutes = (seconds >= 30) ? (minutes+1) : minutes;
        	humanReadable += minutes + " " + (minutes == 1 ? MIN : MINS) + " ";
        }
        if ("".equals(humanReadable) && seconds > 0)
        	humanReadable += seconds +  " " + (seconds == 1 ? SEC : SECS) + " ";
        if ("".equals(humanReadable) && millis > 0)
        	humanReadable += millis + " " + (millis == 1 ? MSEC : MSECS) + " ";
        if("".equals(humanReadable))
			return "-";
        return humanReadable;
    }
    
    public static String convertToRequiredTimeZone(long time, String timeZone) throws Exception 
    {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		// The zone is resolved from its string by TimeZoneInfo.getTimeZone; a new formatter per
		// call avoids sharing SimpleDateFormat state between threads.
		sdf.setTimeZone(TimeZoneInfo.getTimeZone(timeZone));

		return sdf.format(new Date(time));

	}
    
    public static String convertToRequiredTimeZone(long time, String timeZone, String format) throws Exception 
    {

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZoneInfo.getTimeZone(timeZone));

		return sdf.format(new Date(time));

	}
	
	/**
	 * Returns the current time in milliseconds truncated to seconds 
	 */
	public static long getCurrentTimeMillisRoundedToSecs(){
		return getTimeInMillisRoundedToSecs(getCurrentTimeMillis());
	}
	
	/**
	 * Returns the given time in milliseconds truncated to seconds 
	 */
	public static long getTimeInMillisRoundedToSecs(long timeStamp){
		// Integer division truncates toward zero, e.g. 1,234,567 becomes 1,234,000.
		return (timeStamp / 1000) * 1000;
	}
	
	/**
	 * Picks the largest unit under which the value still fits and truncates, e.g. 90,000 ms gives
	 * "1 mins"; labels stay plural for any count.
	 */
	public static String getMillisInReadableFormat(long millis)
    {
        if(millis < 1000)
		{
        	return millis + " millis";
		}
        if(millis < 60000)
		{
        	return (int)(millis/1000) + " secs";
		}
        if(millis < 3600000)
		{
        	return (int)(millis/60000) + " mins";
		}
        if(millis < 86400000)
		{
        	return (int)(millis/3600000) + " hours";
		}
        if(millis < 604800000)
		{
        	return (int)(millis/86400000) + " days";
		}
        return (int)(millis/604800000) + " weeks";
    }

	public static Calendar getCalendarInstance(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
    }

	public static int getMonthOnly(long timeInMillis) {
		return getCalendarInstance(timeInMillis).get(Calendar.MONTH) + 1;
	}

	public static int getYearOnly(long timeInMillis) {
		return getCalendarInstance(timeInMillis).get(Calendar.YEAR);
	}

	public static long getCurrentTimeNanos() {
		return DateTimeUtil.getCurrentTimeNanos();
	}
	
	/**
	 * Tries each regex in TIMESTAMP_MAP order; find locates the first match anywhere in the
	 * record, and the entry is returned only if that matched text also parses with its format,
	 * otherwise the next entry is tried; null means no entry worked.
	 */
	public static Map.Entry<Pattern, String> getTimeStampPattern(String logRecord)
    {
        Iterator<Map.Entry<Pattern, String>> it = TIMESTAMP_MAP.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Pattern, String> entry = it.next();
            Matcher matcher = entry.getKey().matcher(logRecord);
            if (matcher.find())
            {
                try
                {
                    SimpleDateFormat sm = new SimpleDateFormat(entry.getValue());
                    sm.parse(matcher.group(0));
                    return entry;
                }
                catch (Exception e)
                {
                }
            }
        }
        return null;
    }

	/**
	 * Falls back to the current time when no known timestamp is found, so every record still gets
	 * a time.
	 */
	public static long identifyTimeStamp(String logRecord) 
	{
		Map.Entry<Pattern, String> entry = getTimeStampPattern(logRecord);
		
		if(entry == null)
		{
			return DateUtil.getCurrentTimeMillis();
		}
		
		// The chosen pattern is matched again inside getTimeStamp to extract and parse the text.
		return getTimeStamp(entry.getKey(), entry.getValue(), logRecord);
	}

	public static long getTimeStamp(Pattern pattern, String format,String rawRecord)
	{
		// Formats without a zone field are read in the JVM default zone.
		return getTimeStamp(pattern, format, rawRecord, TimeZone.getDefault());
	}
	
	private static long getTimeStamp(Pattern pattern, String format,String rawRecord, TimeZone timezone)
	{
		Matcher matcher = pattern.matcher(rawRecord);

		if (matcher.find())
		{
			try
			{
				SimpleDateFormat sm = new SimpleDateFormat(format);
				// A null zone leaves the formatter on its own default zone.
				if(timezone != null)
					sm.setTimeZone(timezone);
				Date date = sm.parse(matcher.group(0));
				return date.getTime();
			}
			catch (Exception e)
			{
				// Any parse error, like a missing match, yields the current time rather than an
				// exception.
				return getCurrentTimeMillis(); 
			}
		}

		return getCurrentTimeMillis();
	}

	/**
	 * Entries are tried in the order listed below, so a longer, more specific pattern is tried
	 * before a shorter one that it contains.
	 */
	private static final Map<Pattern, String> TIMESTAMP_MAP = new LinkedHashMap<Pattern, String>()
			{{
				// 01/Jul/2014:16:59:20 +0530
				put(Pattern.compile("\\d{1,2}/\\w{3}/\\d{4}:\\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"), "dd/MMM/yyyy:HH:mm:ss ZZZZ");

				// 01/Jul/2014 16:59:20
				put(Pattern.compile("\\d{1,2}/\\w{3}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "dd/MMM/yyyy HH:mm:ss");

				// Jul 01, 2014 04:59:20 PM
				put(Pattern.compile("\\w{3} \\d{1,2}, \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M"), "MMM dd, yyyy hh:mm:ss a");

				// Jun 23 2015 06:31:57
				put(Pattern.compile("\\w{3}(\\s+)\\d{1,2} \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "MMM dd yyyy HH:mm:ss");

				// Jun 23 06:31:57 2015
				put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} \\d{4}"), "MMM dd HH:mm:ss yyyy");

				// Jun 23 06:31:57 +0700
				put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"), "MMM dd HH:mm:ss ZZZZ");

				// Jun 23 06:31:57
				put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "MMM dd HH:mm:ss");

				// 2015-05-10 00:00:03,211 -0700;
				put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3} [+|-]?\\d{4}"), "yyyy-MM-dd HH:mm:ss,SSS ZZZZ");

				// 2015-05-10 00:00:03 -0700
				put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"), "yyyy-MM-dd HH:mm:ss ZZZZ");

				// 2015-05-10 00:00:03-0700
				put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}[+|-]?\\d{4}"), "yyyy-MM-dd HH:mm:ssZZZZ");

				// 2015-05-10 00:00:03,211
				put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"), "yyyy-MM-dd HH:mm:ss,SSS");

				// 2015-05-10 00:00:03
				put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yyyy-MM-dd HH:mm:ss");

				// 2014/12/31 16:00:15
				put(Pattern.compile("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yyyy/MM/dd HH:mm:ss");

				// 14-10-31 16:00:18,098 -0700
				put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3} [+|-]?\\d{4}"), "yy-MM-dd HH:mm:ss,SSS ZZZZ");

				// 14-10-31 16:00:18,098
				put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"), "yy-MM-dd HH:mm:ss,SSS");

				// 14-10-31 16:00:15
				put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yy-MM-dd HH:mm:ss");

				// 14/10/31 16:00:15
				put(Pattern.compile("\\d{2}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yy/MM/dd HH:mm:ss");

				// 06:31:57,123
				put(Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"), "HH:mm:ss,SSS");

				// 10/31/2014 06:31:57 AM:123
				put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M:\\d{3}"), "MM/dd/yyyy hh:mm:ss a:SSS");

				// 10/31/2014 06:31:57 AM
				put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M"), "MM/dd/yyyy hh:mm:ss a");

				// [06:31:57:123]|[10-31-2014]
				put(Pattern.compile("\\[\\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{1,3}\\]\\|\\[\\d{2}-\\d{1,2}-\\d{1,4}\\]"), "[hh:mm:ss:SSS]|[MM-dd-yyyy]");

				// 23-09-2017 15:06:22:068
				put(Pattern.compile("\\d{1,2}-\\d{1,2}-\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{3}"), "dd-MM-yyyy HH:mm:ss:SSS");
			}};
	
	/**
	 * To verify whether both startTime and endTime are at or before the start of the day
	 * 'persistDays' days ago
	 */
	public static boolean isTimeRangeFallsWithInPersistDays(long startTime, long endTime, int persistDays)
	{
		// True only when both startTime and endTime are at or before the boundary returned by
		// StartEndTime.getDayStartTimeGivenDaysBefore.
		long startTimeGivenDaysBefore = StartEndTime.getDayStartTimeGivenDaysBefore(persistDays);
		if(startTimeGivenDaysBefore >= startTime && startTimeGivenDaysBefore >= endTime)
        {
        	return true;
        }
		return false;
	}
	
	/**
	 * To verify the day of week falls within the dayRange
	 * Days of week as in Calendar, 1 (Sunday) to 7 (Saturday)
	 */
	public static boolean isWithInGivenDaysOfWeek(int dayRange, long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// dayRange counts from Sunday: 2 accepts Sunday and Monday, 7 accepts every day, and 0 or
		// less accepts none.
		if((dayOfWeek >= 1) && (dayOfWeek <= dayRange))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * To verify the day of week falls within the {@code dayRange}
	 */
	public static boolean isWithInGivenDaysOfWeek(int dayRange)
	{
		return isWithInGivenDaysOfWeek(dayRange, getCurrentTimeMillis());
	}
	
	/**
	 * To get all days of the week
	 */
	public static int[] getAllDays()
	{
		return ALL_DAYS;
	}
	
	
	/**
	 * To verify if the day of month of {@code time} falls within the {@code dayRange}
	 */
	public static boolean isWithInGivenDaysOfMonth(int dayRange, long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		// dayRange 10 accepts days 1 through 10 of any month; 31 or more accepts every day.
		if((dayOfMonth >= 1) && (dayOfMonth <= dayRange))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Both ends are first moved to their month start via StartEndTime, then the walk steps one
	 * month at a time, inclusive of the end month, emitting {year, 1-based month}, e.g. Nov 2014
	 * to Feb 2015 gives [2014,11], [2014,12], [2015,1], [2015,2]; a start after the end gives an
	 * empty list.
	 */
	public static List<int[]> getYearsAndMonthsBetweenMillis(long startTimeInMillis, long endTimeinMillis)
	{
		Calendar start = Calendar.getInstance();
        long fromMonthStartTime= StartEndTime.getMonthStartTime(startTimeInMillis);
        long toMonthStartTime = StartEndTime.getMonthStartTime(endTimeinMillis);
        start.setTimeInMillis(fromMonthStartTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(toMonthStartTime);
        List<int[]> yearsVsMonths = new ArrayList<int[]>();
        while (start.getTimeInMillis() <= toMonthStartTime)
		{
			int year =  DateUtil.getYearOnly(start.getTimeInMillis()) ;
			int month = DateUtil.getMonthOnly(start.getTimeInMillis()) ;
			int[] yearMonth = new int[2];
			yearMonth[0] = year;
			yearMonth[1] = month;
			start.add(Calendar.MONTH, 1);
			yearsVsMonths.add(yearMonth);
		}
        return yearsVsMonths;
	}
	
	/**
	 * Same month-by-month walk as getYearsAndMonthsBetweenMillis, collecting years into a set so
	 * each year appears once.
	 */
	public static Set<Integer> getYearsBetweenMillis(long startTimeInMillis, long endTimeinMillis)
	{
		Calendar start = Calendar.getInstance();
        long fromMonthStartTime= StartEndTime.getMonthStartTime(startTimeInMillis);
        long toMonthStartTime = StartEndTime.getMonthStartTime(endTimeinMillis);
        start.setTimeInMillis(fromMonthStartTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(toMonthStartTime);
        Set<Integer> years = new HashSet<Integer>();
        while (start.getTimeInMillis() <= toMonthStartTime)
		{
			int year =  DateUtil.getYearOnly(start.getTimeInMillis()) ;
			start.add(Calendar.MONTH, 1);
			years.add(year);
		}
        return years;
	}

	public static int getHourBetweenMillis(long startTime, long endTime)
	{
		// Span from the hour start of startTime to the next hour start of endTime, divided by
		// 3,600,000; Math.abs makes the count non-negative if the arguments are reversed.
		int differenceInHours = (int) Math.abs((StartEndTime.getNextHourStartTime(endTime) - StartEndTime.getHourStartTime(startTime)) / (1000 * 60 * 60));
		return differenceInHours;
	}

	/**
	 * To verify if the day now falls within the {@code dayRange}
	 */
	public static boolean isWithInGivenDaysOfMonth(int dayRange)
	{
		return isWithInGivenDaysOfMonth(dayRange, getCurrentTimeMillis());
	}

	/**
	 * To check if {@code timeWithDifferentTZNames} belongs to daylight saving time
	 *
	 * @param timeWithDifferentTZNames contains two times, the first one parsed with the daylight
	 *                                 time zone name and the second one with the standard name
	 * @param timeZone                 the time zone whose day light saving needs to be checked
	 * @return true if both times format to the same local time in {@code timeZone}
	 */
	public static boolean isTimeDuringDst(Long[] timeWithDifferentTZNames, TimeZone timeZone)
	{

		// True when the two parsed instants format to the same local text in timeZone; matches
		// compares whole strings, with the second string read as a regular expression.
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(timeWithDifferentTZNames[0], timeZone)
				.matches(DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(timeWithDifferentTZNames[1], timeZone));
	}

	/**
	 * @param date          pass the corresponding time which needs to be compared according to {@code pattern}
	 * @param pattern       time format according to that pass the {@code date}
	 * @param timeZone      the time zone in which the {@code date} was generated
	 * @return a array of time in millis (1st index -> parsed with the daylight time zone name, 2nd -> with the standard name)
	 */
	public static Long[] getTimeInMillisWithDifferentTZNames(String date, String pattern, TimeZone timeZone) throws ParseException
	{
		// " z" is added so the zone display name appended to date below is parsed as part of it.
		SimpleDateFormat simpleDateFormatWithTZ = new SimpleDateFormat(pattern + " z");
		simpleDateFormatWithTZ.setTimeZone(timeZone);
		Long[] timeInMillisWithDifferentTZNames = new Long[2];
		// Display style 0 is TimeZone.SHORT; index 0 is parsed with the daylight name and index 1
		// with the standard name, in that order.
		timeInMillisWithDifferentTZNames[0] = simpleDateFormatWithTZ.parse(date + " " + timeZone.getDisplayName(true, 0)).getTime();
		timeInMillisWithDifferentTZNames[1] = simpleDateFormatWithTZ.parse(date + " " + timeZone.getDisplayName(false, 0)). getTime();
		return timeInMillisWithDifferentTZNames;

	}

	public static int getQuarterOfYear(long timeInMillis)
	{
		int month = DateUtil.getMonthOnly(timeInMillis);
		// Maps 1-based months to quarters, e.g. 5 gives 5/3 + 1 = 2, 6 gives 6/3 = 2 and 12 gives
		// 4.
		return month % 3 == 0 ? (month / 3) : (month / 3) + 1;
	}

	public static long getDaysBetween(long fromTimeInMills, long toTimeInMillis)
	{
		long dateDiff = toTimeInMillis - fromTimeInMills;
		// Truncates toward zero, e.g. 36 hours gives 1, and is negative when toTimeInMillis is
		// earlier.
		return TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS);
	}

	public static String getServerTimeZoneID()
	{
		return TimeZone.getDefault().getID();
	}

	public static Long getTimeInMillisForDays(int noOfDays)
	{
		// 24L makes the product long, so 30 days gives 2,592,000,000, which exceeds the int range.
		return noOfDays * 24L * 60 * 60 * 1000;
	}

	/**
	 * This method is used to get the deferred record timestamp when generating logs
	 *
	 * @param timeInMillis the startTime of log scenario
	 * @param numLogsPerFile number of logs per file to be generated
	 * @param recordNo the log record sequence number
	 * @return the timestamp in millis for the deferred log record to be generated
	 */

	public static Long getLogRecordTimeDuringFileGeneration(long timeInMillis, long numLogsPerFile, int recordNo){
		int numSecsInMinute = 60;
		// A negative count leaves the start time unchanged for every record.
		if(numLogsPerFile < 0){
			return timeInMillis;
		}else if(numLogsPerFile <= numSecsInMinute){
			timeInMillis += recordNo * 1000; //ms to be incremented based on number of logs
		}else if(numLogsPerFile <= 60000){
			timeInMillis += recordNo * 1; //1ms to be incremented for every line.
		}else if(numLogsPerFile > 60000){
			// Past 60,000 records the offset wraps modulo 60,000 ms, so all records stay within
			// one minute of the start; record 60,005 gets +5 ms.
			if(recordNo <=60000){
				timeInMillis += recordNo * 1; //1ms to be incremented for every line.
			}else{
				long delta = recordNo % 60000;
				timeInMillis += delta;
			}
		}
		return timeInMillis;
	}

}
