package com.zoho.logs.common.date;

import java.util.Calendar;

public class ServerDateTime {

    private ServerDateTime() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    public static String getDateTime() {
        return DateTimeFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss.formattedCurrentEpochMilli();
    }

    public static int getTimeZoneOffset() {
        // Offset in milliseconds at the current instant, DST included; UTC+05:30 gives 19,800,000.
        return TimeZoneInfo.getDefaultTimeZone().getOffset(DateTimeUtil.getCurrentTimeMillis());
    }

    /**
     * Equivalent to {@link java.util.TimeZone#observesDaylightTime}, See specification for more info
     * @return true if the default time zone observes daylight saving time, else false.
     */
    public static boolean isServerInDSTTimeZone() {

        return TimeZoneInfo.getDefaultTimeZone().observesDaylightTime();
    }

    public static String getTimeZone() {
        return getTimeZone(0);
    }

    /**
     * type = 1 | TimeZone ID ( ex: Asia/Kolkata), otherwise the display name in the given TimeZone style, type = 0 | short(IST) Default
     */
    public static String getTimeZone(int type) {
        // The DST flag is read for the current instant, so the short name follows the season. A
        // type of 1 never reaches getDisplayName, so the LONG style cannot be returned here.
        Calendar calendar = Calendar.getInstance();
        boolean daylight = (calendar.get(Calendar.DST_OFFSET) != 0);
        return 1 == type ? calendar.getTimeZone().toZoneId().toString() : calendar.getTimeZone().getDisplayName(daylight, type);
    }

    public static String getTimeZoneID() {

        return TimeZoneInfo.getDefaultTimeZone().getID();
    }
}
