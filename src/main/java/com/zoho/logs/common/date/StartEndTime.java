/*
 * Every zoned method makes a fresh Calendar for the instant in the default zone and clears fields
 * through truncate. It then may move to the first day of the month, quarter or year, and may add
 * one period with Calendar.add. An end is always the following start minus 1 ms. The two UTC
 * methods skip Calendar and round by plain arithmetic from the epoch.
 */
package com.zoho.logs.common.date;

import java.util.Calendar;

/**
 * Start and end of the minute, hour, day, week, month, quarter and year that a time falls in, in the
 * default zone unless the name says UTC. An end time is the last millisecond of its period.
 */
public class StartEndTime
{
	public static long getCurrentMinuteStartTime()
	{
		// Truncating from SECOND clears seconds and milliseconds; for example, 10:42:37.512
		// becomes 10:42:00.000.
		return truncate(DateTimeUtil.getCurrentTimeMillis(), Calendar.SECOND).getTimeInMillis();
	}

	public static long getCurrentHourStartTime()
	{
		return getHourStartTime(DateTimeUtil.getCurrentTimeMillis());
	}

	public static long getHourStartTime(long timeInMillis)
	{
		return truncate(timeInMillis, Calendar.MINUTE).getTimeInMillis();
	}

	public static long getNextHourStartTime(long timeInMillis)
	{
		// Truncates to the hour, then advances the same calendar by one hour; 10:42 gives 11:00.
		return add(truncate(timeInMillis, Calendar.MINUTE), Calendar.HOUR_OF_DAY, 1);
	}

	public static long getMinuteStartTimeInMillisUTC(long timeInMillis)
	{
		// floorMod rather than % keeps times before the epoch rounding down: -1 ms gives -1 -
		// 59999 = -60000, not 0.
		return timeInMillis - Math.floorMod(timeInMillis, DateConstants.ONE_MINUTE_IN_MILLIS);
	}

	public static long getHourStartTimeInMillisUTC(long timeInMillis)
	{
		// Hour boundaries are counted from the epoch, so in a zone with a non-whole-hour offset
		// this differs from getHourStartTime.
		return timeInMillis - Math.floorMod(timeInMillis, DateConstants.ONE_HOUR_IN_MILLIS);
	}

	public static long getDayStartTime()
	{
		return getDayStartTime(DateTimeUtil.getCurrentTimeMillis());
	}

	public static long getDayStartTime(long timeInMillis)
	{
		return dayStart(timeInMillis).getTimeInMillis();
	}

	public static long getNextDayStartTime(long timeInMillis)
	{
		// Adds a calendar day rather than 24 hours, so a day that crosses a daylight-saving change
		// may be 23 or 25 hours long.
		return add(dayStart(timeInMillis), Calendar.DAY_OF_MONTH, 1);
	}

	public static long getDayEndTime(long timeInMillis)
	{
		// The last millisecond of the day, which is 23:59:59.999 on an ordinary day.
		return getNextDayStartTime(timeInMillis) - 1;
	}

	/**
	 * Start of the day that lies the given number of days before today; 0 gives today's start.
	 */
	public static long getStartTimeForGivenDaysAgo(int days)
	{
		// Days are subtracted on the calendar after truncating to midnight, so a negative count
		// gives a future day.
		return add(dayStart(DateTimeUtil.getCurrentTimeMillis()), Calendar.DAY_OF_MONTH, -days);
	}

	public static long getDayStartTimeGivenDaysBefore(int days)
	{
		return getStartTimeForGivenDaysAgo(days);
	}

	/**
	 * Weeks begin on the first day of the week of the default locale.
	 */
	public static long getWeekStartTime(long timeInMillis)
	{
		Calendar calendar = dayStart(timeInMillis);
		// Steps back by how far the day lies after the locale's first weekday. With Sunday (1)
		// first, a Wednesday (4) goes back (4 - 1 + 7) % 7 = 3 days. With Monday first, Sunday
		// gives (1 - 2 + 7) % 7 = 6, since the +7 keeps the result non-negative.
		return add(calendar, Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
	}

	public static long getWeekEndTime(long timeInMillis)
	{
		// Seven calendar days after the week start, minus 1 ms.
		return add(dayStart(getWeekStartTime(timeInMillis)), Calendar.DAY_OF_MONTH, 7) - 1;
	}

	public static long getMonthStartTime(long timeInMillis)
	{
		return monthStart(timeInMillis).getTimeInMillis();
	}

	public static long getMonthEndTime(long timeInMillis)
	{
		return add(monthStart(timeInMillis), Calendar.MONTH, 1) - 1;
	}

	public static long getQuarterStartTime(long timeInMillis)
	{
		return quarterStart(timeInMillis).getTimeInMillis();
	}

	public static long getQuarterEndTime(long timeInMillis)
	{
		return add(quarterStart(timeInMillis), Calendar.MONTH, 3) - 1;
	}

	public static long getYearStartTime(long timeInMillis)
	{
		return yearStart(timeInMillis).getTimeInMillis();
	}

	public static long getYearEndTime(long timeInMillis)
	{
		return add(yearStart(timeInMillis), Calendar.YEAR, 1) - 1;
	}

	/**
	 * Clears every field from the given one down to the millisecond.
	 */
	private static Calendar truncate(long timeInMillis, int fromField)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		// The cases fall through, so each named field also clears every smaller one. Any other
		// field clears only the milliseconds.
		switch (fromField)
		{
			case Calendar.HOUR_OF_DAY:
				calendar.set(Calendar.HOUR_OF_DAY, 0);
			case Calendar.MINUTE:
				calendar.set(Calendar.MINUTE, 0);
			case Calendar.SECOND:
				calendar.set(Calendar.SECOND, 0);
			default:
				calendar.set(Calendar.MILLISECOND, 0);
		}
		return calendar;
	}

	private static Calendar dayStart(long timeInMillis)
	{
		return truncate(timeInMillis, Calendar.HOUR_OF_DAY);
	}

	private static Calendar monthStart(long timeInMillis)
	{
		Calendar calendar = dayStart(timeInMillis);
		// dayStart runs first, so only the day of the month is left to move.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	private static Calendar quarterStart(long timeInMillis)
	{
		Calendar calendar = monthStart(timeInMillis);
		// Integer division rounds the zero-based month down to its quarter's first month; August
		// (7) gives 7 / 3 * 3 = 6, which is July.
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
		return calendar;
	}

	private static Calendar yearStart(long timeInMillis)
	{
		Calendar calendar = monthStart(timeInMillis);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return calendar;
	}

	private static long add(Calendar calendar, int field, int amount)
	{
		calendar.add(field, amount);
		return calendar.getTimeInMillis();
	}
}
