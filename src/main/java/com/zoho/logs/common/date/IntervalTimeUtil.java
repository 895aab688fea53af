package com.zoho.logs.common.date;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class IntervalTimeUtil {

    private IntervalTimeUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * This gives minus 1 millisecond instead of the next day's time if the input
     * is millisecond quantised(even date differences).
     * <p> <p>
     * Returns getIntervalAddedTime(time, interval, default) - 1 if input is inclusive(even date addition results), otherwise getIntervalAddedTime By default, <br>
     * this assumes that there is at least 1 millisecond difference(to take care of exclusivity). Mostly used for quantised intervals or time-boundaries.
     *
     * @param time     - epoch-timestamp in milliseconds in specific timeZone
     * @param interval - duration in milliseconds
     * @return epoch-timestamp (in milliseconds), added with DST adjustment handled interval milliseconds from given timestamp(time).
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalAddedEndTime(long time, long interval) {

        return getIntervalAddedEndTime(time, interval, TimeZoneInfo.getDefaultTimeZone());
    }

    /**
     * See {@link #getIntervalAddedEndTime(long, long)}
     *
     * @param time     - epoch-timestamp in milliseconds in specific timeZone.
     * @param interval - duration in milliseconds.
     * @param zone     - timeZone of given time. (default value - TimeZone.getDefault())
     * @return epoch-timestamp (in milliseconds), added with DST adjustment handled interval milliseconds from given timestamp(time).
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalAddedEndTime(long time, long interval, TimeZone zone) {

        return getIntervalAddedEndTime(time, interval, Calendar.getInstance(), zone);
    }

    /**
     * Return given time added with given interval(exclusive).
     *
     * @param time     - epoch-timestamp in milliseconds in specific timeZone.
     * @param interval - duration in milliseconds.
     * @param calendar - Calendar with DST enabled.
     * @param zone     - timeZone of given time. (default value - TimeZone.getDefault())
     * @return epoch-timestamp (in milliseconds), added with DST adjustment handled interval milliseconds from given timestamp(time).
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalAddedEndTime(long time, long interval, Calendar calendar, TimeZone zone) {

        // Whole-second intervals make the end inclusive by stepping back 1 ms, so one day from
        // midnight ends at 23:59:59.999. An interval with a millisecond remainder is returned
        // unchanged.
        boolean minusOne = (interval % 1000 == 0);
        long endTime = getIntervalAddedTime(time, interval, calendar, zone);
        return minusOne ? --endTime : endTime;

    }

    /**
     * See {@link #getIntervalAddedTime(long, long, Calendar, TimeZone)}
     *
     * @param time     - epoch-timestamp in milliseconds in specific timeZone.
     * @param interval - duration in milliseconds.
     * @return epoch-timestamp (in milliseconds), added with DST adjustment handled interval milliseconds from given timestamp(time).
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalAddedTime(long time, long interval) {

        return getIntervalAddedTime(time, interval, TimeZoneInfo.getDefaultTimeZone());
    }

    /**
     * See {@link #getIntervalAddedTime(long, long)}
     *
     * @param time     - epoch-timestamp in milliseconds in specific timeZone.
     * @param interval - duration in milliseconds.
     * @param zone     - timeZone of given time. (default value - TimeZone.getDefault())
     * @return epoch-timestamp (in milliseconds), added with DST adjustment handled interval milliseconds from given timestamp(time).
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalAddedTime(long time, long interval, TimeZone zone) {

        return getIntervalAddedTime(time, interval, Calendar.getInstance(), zone);
    }

    /**
     * This function always consider the given timeZone, there is no system time consideration.
     *
     * @param time     - epoch-timestamp in milliseconds in specific timeZone.
     * @param interval - duration in milliseconds.
     * @param calendar - a new calendar with DST enabled(otherwise no timezone differences shall be calculated).
     * @param zone     - timeZone of given time. (default value - TimeZone.getDefault())
     * @return epoch-timestamp (in milliseconds), added with DST adjustment handled interval milliseconds from given timestamp(time).
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalAddedTime(long time, long interval, Calendar calendar, TimeZone zone) {

        // The supplied calendar is overwritten with the zone and time here and holds the result
        // afterwards; a shared instance would be changed.
        calendar.setTimeZone(TimeZoneInfo.getTimeZoneOrDefault(zone));
        calendar.setTimeInMillis(time);

        // Split the interval into days, hours, minutes, seconds, and milliseconds
        int days = (int) TimeUnit.MILLISECONDS.toDays(interval);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(interval) % 24);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(interval) % 60);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(interval) % 60);
        int milliseconds = (int) (interval % 1000);

        // Days are added as calendar days, so across a DST change one day keeps the wall-clock
        // time while covering 23 or 25 hours. Hours and smaller parts are added as elapsed time.
        // For example, 90,061,001 ms splits into 1 d 1 h 1 m 1 s 1 ms.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);
        calendar.add(Calendar.MILLISECOND, milliseconds);
        return calendar.getTimeInMillis();
    }

    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getIntervalReducedTime(long time, long interval, TimeZone zone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZoneInfo.getTimeZoneOrDefault(zone));
        calendar.setTimeInMillis(time);

        // Split the interval into days, hours, minutes, seconds, and milliseconds
        int days = (int) TimeUnit.MILLISECONDS.toDays(interval);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(interval) % 24);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(interval) % 60);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(interval) % 60);
        int milliseconds = (int) (interval % 1000);

        // Mirror of getIntervalAddedTime: the same split is subtracted, days first, on a fresh
        // default calendar.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        calendar.add(Calendar.MINUTE, -minutes);
        calendar.add(Calendar.SECOND, -seconds);
        calendar.add(Calendar.MILLISECOND, -milliseconds);
        return calendar.getTimeInMillis();
    }

    /**
     * This function will return specified time after the provided time
     */
    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getNextIntervalTime(long timeInMillis, int intervalType, int intervalValue) {
        // intervalType is a Calendar field constant such as Calendar.MONTH. The calendar uses the
        // JVM default zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.add(intervalType, intervalValue);
        return calendar.getTimeInMillis();
    }

    @Deprecated(since = "6th August 2025", forRemoval = true)
    public static long getPastIntervalTime(long timeInMillis, int intervalType, int intervalValue) {
        return getNextIntervalTime(timeInMillis, intervalType, -intervalValue);
    }

    // Java 8 Date API

    public static long getJavaTimeIntervalAddedEndTime(long time, long interval) {
        return getJavaTimeIntervalAddedEndTime(time, interval, TimeZoneInfo.getDefaultTimeZone());
    }

    /**
     * It is a wrapper of {@link #getJavaTimeIntervalAddedEndTime(long, long, TimeZone)}
     */
    public static long getJavaTimeIntervalEndAddedTime(long time, long interval, TimeZone zone) {
        // Same as getJavaTimeIntervalAddedEndTime; only the name differs.
        return getJavaTimeIntervalAddedEndTime(time, interval, zone);
    }

    /**
     * Handles DST, Leap Years, and changes in days count
     */
    public static long getJavaTimeIntervalAddedEndTime(long timeMillis, long intervalMillis, TimeZone zone) {
        ZonedDateTime zonedEnd = getZonedDateTimeAfterInterval(timeMillis, intervalMillis, zone);

        // Same inclusive-end rule as getIntervalAddedEndTime: whole-second intervals return 1 ms
        // before the computed end.
        boolean minusOne = (intervalMillis % 1000 == 0);
        long endEpochMilli = zonedEnd.toInstant().toEpochMilli();
        return minusOne ? endEpochMilli - 1 : endEpochMilli;
    }

    /**
     * Handles DST, Leap Years, and changes in days count
     */
    public static long getJavaTimeIntervalAddedTime(long time, long interval) {
        return getJavaTimeIntervalAddedTime(time, interval, TimeZoneInfo.getDefaultTimeZone());
    }

    /**
     * Handles DST, Leap Years, and changes in days count
     */
    public static long getJavaTimeIntervalAddedTime(long timeMillis, long intervalMillis, TimeZone zone) {
        ZonedDateTime zonedEnd = getZonedDateTimeAfterInterval(timeMillis, intervalMillis, zone);
        return zonedEnd.toInstant().toEpochMilli();
    }

    /**
     * Returns specified time after the specified interval
     * Handles DST, Leap Years, and changes in days count
     */
    public static long getJavaTimeNextIntervalTime(long timeInMillis, ChronoUnit intervalType, int intervalValue) {

        // Always uses the default zone ID; this method takes no zone.
        ZonedDateTime dateTime = ZonedDateTimeUtil.getZonedDateTimeForZoneId(timeInMillis, TimeZoneInfo.getDefaultZoneId());

        ZonedDateTime result;

        switch (intervalType) {
            case MILLIS:
                // ZonedDateTime has no plusMillis, so milliseconds go in as nanos. The long
                // literal makes the multiply long, so the int value cannot overflow.
                result = dateTime.plusNanos(intervalValue * 1_000_000L);
                break;
            case SECONDS:
                result = dateTime.plusSeconds(intervalValue);
                break;
            case MINUTES:
                result = dateTime.plusMinutes(intervalValue);
                break;
            case HOURS:
                result = dateTime.plusHours(intervalValue);
                break;
            case DAYS:
                // Days and larger move the local date and keep the wall-clock time through DST;
                // hours, minutes and seconds move the instant.
                result = dateTime.plusDays(intervalValue);
                break;
            case WEEKS:
                result = dateTime.plusWeeks(intervalValue);
                break;
            case MONTHS:
                // Month and year steps clamp the day, so January 31 plus one month lands on the
                // last day of February.
                result = dateTime.plusMonths(intervalValue);
                break;
            case YEARS:
                result = dateTime.plusYears(intervalValue);
                break;
            default:
                // Any other ChronoUnit, such as NANOS or DECADES, is rejected.
                throw new IllegalArgumentException("Unsupported interval type: " + intervalType);
        }
        return result.toInstant().toEpochMilli();
    }

    /**
     * This function will return specified time in the past
     * Handles DST, Leap Years, and changes in days count
     */
    public static long getJavaTimePastIntervalTime(long timeInMillis, ChronoUnit intervalType, int intervalValue) {

        return getJavaTimeNextIntervalTime(timeInMillis, intervalType, -intervalValue);
    }

    /**
     * Handles DST, Leap Years, and changes in days count
     */
    public static long getJavaTimeIntervalReducedTime(long timeMillis, long intervalMillis, TimeZone zone) {

        // Mirror of getZonedDateTimeAfterInterval: the same split is subtracted, days first, in
        // the given zone or the default one.
        ZonedDateTime dateTime = ZonedDateTimeUtil.getZonedDateTimeForZoneId(timeMillis, TimeZoneInfo.getZoneIdOrDefault(zone));

        // Convert interval to days, hours, minutes, seconds, and milliseconds
        long days = TimeUnit.MILLISECONDS.toDays(intervalMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(intervalMillis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(intervalMillis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(intervalMillis) % 60;
        long millis = intervalMillis % 1000;

        // Subtract each component of the interval from the dateTime
        ZonedDateTime reduced = dateTime
                .minusDays(days)
                .minusHours(hours)
                .minusMinutes(minutes)
                .minusSeconds(seconds)
                .minus(Duration.ofMillis(millis));

        return reduced.toInstant().toEpochMilli();
    }

    /**
     * Days move the local date and keep the time of day, so across a DST change 86,400,000 ms can
     * cover 23 or 25 hours of elapsed time. Hours and smaller parts are added on the instant
     * timeline.
     */
    private static ZonedDateTime getZonedDateTimeAfterInterval(long timeMillis,long intervalMillis, TimeZone zone) {

        ZonedDateTime zonedDateTime = ZonedDateTimeUtil.getZonedDateTimeForZoneId(timeMillis, TimeZoneInfo.getZoneIdOrDefault(zone));

        // Convert interval to days, hours, minutes, seconds, and milliseconds
        long days = TimeUnit.MILLISECONDS.toDays(intervalMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(intervalMillis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(intervalMillis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(intervalMillis) % 60;
        long millis = intervalMillis % 1000;

        // Add each component of the interval to the dateTime
        return zonedDateTime
                .plusDays(days)
                .plusHours(hours)
                .plusMinutes(minutes)
                .plusSeconds(seconds)
                .plus(Duration.ofMillis(millis));
    }
}
