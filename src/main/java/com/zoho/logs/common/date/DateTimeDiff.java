/*
 * Counts whole calendar units between two epoch-millisecond times, after converting both to local
 * date-times in the system zone.
 */
package com.zoho.logs.common.date;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class DateTimeDiff
{
	public static long getDateTimeDiff(ChronoUnit unit, final long startTimeInMillis, final long endTimeInMillis)
	{
		LocalDateTime localDateTimeFrom = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimeInMillis), ZoneId.systemDefault());
		LocalDateTime localDateTimeTo = LocalDateTime.ofInstant(Instant.ofEpochMilli(startTimeInMillis), ZoneId.systemDefault());
		// between measures from the end time to the start time, so the result is start minus end:
		// a start of 0 and an end two days later give -2 days. Partial units are dropped, and
		// hours follow local wall-clock time.
		return unit.between(localDateTimeFrom, localDateTimeTo);
	}

	public static long getDateTimeDiffInDays(final long startTimeInMillis, final long endTimeInMillis)
	{
		return getDateTimeDiff(ChronoUnit.DAYS, startTimeInMillis, endTimeInMillis);
	}

	public static long getDateTimeDiffInHours(final long startTimeInMillis, final long endTimeInMillis)
	{
		return getDateTimeDiff(ChronoUnit.HOURS, startTimeInMillis, endTimeInMillis);
	}

	public static long getDateTimeDiffInMonth(final long startTimeInMillis, final long endTimeInMillis)
	{
		return getDateTimeDiff(ChronoUnit.MONTHS, startTimeInMillis, endTimeInMillis);
	}
}
