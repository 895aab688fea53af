/*
 * Converts epoch milliseconds to the date and time they show in the given zone.
 */
package com.zoho.logs.common.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ZonedDateTimeUtil
{
	public static ZonedDateTime getZonedDateTimeForZoneId(long timeInMillis, ZoneId zoneId)
	{
		return Instant.ofEpochMilli(timeInMillis).atZone(zoneId);
	}
}
