/*
 * Converts millisecond durations to and from short English phrases and wraps TimeUnit conversions.
 * Most formatters split a value into weeks, days, hours, minutes, seconds and millis with repeated
 * % and /, then print either the largest nonzero unit or several units up to a limit. toRelative,
 * humanReadableRelativeTime and humanReadablePartsTruncatedToPreciseLevel instead walk unit tables
 * in DateTimeUtil (TIME_MAP, TIMES, TIME_STRING), so their output follows the order of those
 * tables. The class has no fields; getTimeInMillisFromHumanReadableString goes the other way,
 * parsing "N unit" text and using Calendar for years and months.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.util.StringUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DurationUtil {

    /**
     * Walks TIME_MAP in its iteration order and subtracts each matched unit from duration, so
     * later entries see only the remainder. Once maxLevel units are appended, nothing more is
     * added or subtracted. For example, with hour then minute entries of 3600000 and 60000,
     * 3723000 with maxLevel 2 gives "1 hour 2 minutes". A duration smaller than every map value
     * gives "0 seconds".
     */
    public static String toRelative(long duration, int maxLevel) {
        StringBuilder res = new StringBuilder();
        int level = 0;
        for (Map.Entry<String, Long> time : DateTimeUtil.TIME_MAP.entrySet()) {
            long timeDelta = duration / time.getValue();
            if (timeDelta > 0 && level<maxLevel) {
                res.append(timeDelta).append(" ").append(time.getKey());
                // The trailing space after each unit lets the next unit follow directly; trim() at
                // the end removes the last one.
                res.append(timeDelta > 1 ? "s " : " ");
                duration -= time.getValue() * timeDelta;
                level++;
            }
        }
        if (res.length() == 0) {
            return "0 seconds";
        } else {
            return res.toString().trim();
        }
    }

    /**
     * Measures against the current time from DateTimeUtil.getCurrentTimeMillis.
     */
    public static String humanReadableRelativeTime(long timeInMillis) { return humanReadableRelativeTime(timeInMillis, DateTimeUtil.getCurrentTimeMillis());
    }

    public static String humanReadableRelativeTime(long timeInMillis,long endtime) {
        // A timestamp of 0 counts as unset and returns "never" before any arithmetic.
        if(timeInMillis == 0) return "never";
        long duration = endtime - timeInMillis;
        // A negative difference means timeInMillis lies after endtime, so the result says "left"
        // instead of "ago".
        boolean isFuture = duration < 0;
        duration = isFuture ? -duration : duration;
        StringBuilder res = new StringBuilder();
        // Only the first TIMES entry not exceeding the duration is used, and the count is
        // truncated. If no entry fits, res stays empty and the result is "just now".
        for (int i = 0; i < DateTimeUtil.TIMES.size(); i++) {
            Long current = DateTimeUtil.TIMES.get(i);
            if (duration >= current) {
                long temp = duration / current;
                res.append(temp).append(" ").append(DateTimeUtil.TIME_STRING.get(i)).append(temp > 1 ? "s" : "")
                        .append(isFuture ? " left" : " ago");
                break;
            }
        }
        if(StringUtil.isEmptyOrNull(res.toString())) {
            return "just now";
        }
        return res.toString();
    }
    
    public static long getTimeInMillisFromHumanReadableString(String humanReadable) {        
        // Expects "<int> <unit>" split by single spaces. A missing unit throws
        // ArrayIndexOutOfBoundsException, a non-numeric count throws NumberFormatException, and
        // extra tokens are ignored.
        String[] timeAndUnit = humanReadable.split(" ");
        int time = Integer.parseInt(timeAndUnit[0]);
        // Lowercasing lets "Days" or "HOUR" match the cases below.
        String unit = timeAndUnit[1].toLowerCase();
        switch (unit) {
        case "years":
        case "year":
        	// Years and months are measured as the real calendar span starting now in the default
        	// zone, so "1 month" yields between 28 and 31 days of millis depending on today's
        	// date.
        	Calendar yearCalendarInstance = Calendar.getInstance();
	    	long oldTimeInMillisYear = yearCalendarInstance.getTimeInMillis();
	    	yearCalendarInstance.add(Calendar.YEAR, time);
	        return yearCalendarInstance.getTimeInMillis() - oldTimeInMillisYear;
        case "months":
        case "month":
	    	Calendar monthCalendarInstance = Calendar.getInstance();
	    	long oldTimeInMillisMonth = monthCalendarInstance.getTimeInMillis();
	    	monthCalendarInstance.add(Calendar.MONTH, time);
	        return monthCalendarInstance.getTimeInMillis() - oldTimeInMillisMonth;
        case "weeks":
        case "week":
    		// Weeks and smaller units use fixed lengths with no calendar, e.g. "2 weeks" = 2 * 7 *
    		// 86400000 = 1209600000.
    		return time * 7 * 86400000L;
        case "days":
        case "day":
    		return time * 86400000L;
        case "hours":
        case "hour":
    		return time * 3600000L;
        case "minute":
        case "minutes":
    		return time * 60000L;
        case "seconds":
        case "second":
    		return time * 1000L;
		default:
			throw new IllegalArgumentException("Invalid time unit provided.");
        }
    }

    public static String humanReadableCorrected(long timeDiff) {
        // Integer.MAX_VALUE lets every nonzero unit appear.
        return humanReadableCorrected(timeDiff, Integer.MAX_VALUE);
    }

    /**
     * Lists each nonzero unit from weeks down to minutes, stopping after precision units. Seconds
     * and millis appear only when no larger unit was written. Example: 90061000 ms is 1 day 1 hr 1
     * min 1 sec and prints "1 day 1 hr 1 min"; with precision 1 it prints "1 day".
     */
    public static String humanReadableCorrected(long timeDiff, int precision) {
        String humanReadable = "";

        int count = 0;
        long millis = timeDiff % 1000;
        timeDiff = timeDiff / 1000;

        long seconds = timeDiff % 60;
        timeDiff = timeDiff / 60;

        long minutes = timeDiff % 60;
        timeDiff = timeDiff / 60;

        long hours = timeDiff % 24;
        timeDiff = timeDiff / 24;

        long days = timeDiff % 7;
        timeDiff = timeDiff / 7;

        long weeks = timeDiff;

        if (weeks > 0 && count < precision) {
            humanReadable = humanReadable + weeks + " " + (weeks > 1 ? "weeks" : "week") + " ";
            count++;
        }
        if (days > 0 && count < precision) {
            humanReadable = humanReadable + days + " " + (days > 1 ? "days" : "day") + " ";
            count++;
        }
        if (hours > 0 && count < precision) {
            humanReadable = humanReadable + hours + " " + (hours > 1 ? "hrs" : "hr") + " ";
            count++;
        }
        if (minutes > 0 && count < precision) {
            // Rounds minutes up when seconds ≥ 30 without carrying into hours, so 59 min 30 s
            // prints "60 mins".
            minutes = (seconds >= 30) ? minutes + 1 : minutes;
            humanReadable = humanReadable + minutes + " " + (minutes > 1 ? "mins" : "min") + " ";
            count++;
        }
        if ("".equals(humanReadable) && seconds > 0 && count < precision) {
            humanReadable = humanReadable + seconds + " " + (seconds > 1 ? "secs" : "sec") + " ";
            count++;
        }
        if ("".equals(humanReadable) && millis > 0 && count < precision) {
            humanReadable = humanReadable + millis + " " + (millis > 1 ? "msecs" : "msec") + " ";
        }
        // Zero or negative input leaves every unit non-positive and ends here with "-".
        if ("".equals(humanReadable)) {
            return "-";
        }
        return humanReadable.trim();
    }

    /**
     * Prints only the largest nonzero unit, truncated, and keeps the trailing space. Example:
     * 90061000 gives "1 day ".
     */
    public static String humanReadable(long timeDiff) {
        String humanReadable = "";
        String timePart = "";
        String formatPart = "";

        long millis = timeDiff % 1000;
        timeDiff = timeDiff / 1000;

        long seconds = timeDiff % 60;
        timeDiff = timeDiff / 60;

        long minutes = timeDiff % 60;
        timeDiff = timeDiff / 60;

        long hours = timeDiff % 24;
        timeDiff = timeDiff / 24;

        long days = timeDiff % 7;
        timeDiff = timeDiff / 7;

        long weeks = timeDiff;

        if (weeks > 0) {
            timePart = String.valueOf(weeks);
            formatPart = (weeks == 1) ? "week" : "weeks";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        } else if (days > 0) {
            timePart = String.valueOf(days);
            formatPart = (days == 1) ? "day" : "days";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        } else if (hours > 0) {
            timePart = String.valueOf(hours);
            formatPart = (hours == 1) ? "hr" : "hrs";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        } else if (minutes > 0) {
            // Rounding 59 min 30 s up to 60 is shown as "1 hr" by the next two lines.
            minutes = (seconds >= 30) ? minutes + 1 : minutes;
            timePart = String.valueOf(minutes == 60 ? 1 : minutes);
            formatPart = (minutes == 60) ? "hr" : (minutes == 1) ? "min" : "mins";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }

        if ("".equals(humanReadable) && seconds > 0) {
            timePart = String.valueOf(seconds);
            formatPart = (seconds == 1) ? "sec" : "secs";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }

        if ("".equals(humanReadable) && millis > 0) {
            timePart = String.valueOf(millis);
            formatPart = (millis == 1) ? "msec" : "msecs";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }

        // When no unit was positive, timePart is still empty and the result is "-" followed by two
        // spaces, since formatPart is empty too.
        if ("".equals(timePart)) {
            timePart = "-";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }

        return humanReadable;
    }

    /**
     * Below one millisecond the raw nanos are printed, e.g. 999999 gives "999999 nsecs".
     * Non-positive input gives "-".
     */
    public static String humanReadableFromNanos(long timeDiffInNanos) {
        long timeDiffInMillis = timeDiffInNanos / 1000000L;
        if (timeDiffInMillis > 0) {
            return humanReadable(timeDiffInMillis);
        }
        if (timeDiffInNanos > 0) {
            return String.valueOf(timeDiffInNanos) + " " + (timeDiffInNanos == 1 ? "nsec" : "nsecs");
        }
        return "-";
    }

    /**
     * Picks one unit the same way as humanReadable but returns the value and the label separately,
     * with the label taken from DateTimeUtil.TimeParts for the given mode. If nothing is positive,
     * the result is {"-", ""}.
     */
    public static String[] humanReadablePartsTruncated(long timeDiff, DateTimeUtil.TimeModes mode, boolean isSingularNeeded) {

        String timeValue = "";
        String timeParts = "";

        long millis = timeDiff % 1000;
        timeDiff = timeDiff / 1000;

        long seconds = timeDiff % 60;
        timeDiff = timeDiff / 60;

        long minutes = timeDiff % 60;
        timeDiff = timeDiff / 60;

        long hours = timeDiff % 24;
        timeDiff = timeDiff / 24;

        long days = timeDiff % 7;
        timeDiff = timeDiff / 7;

        long weeks = timeDiff;

        if (weeks > 0) {
            timeValue = timeValue + weeks;
            timeParts = timeParts + formatReadableParts(weeks, DateTimeUtil.TimeParts.WEEK, mode, isSingularNeeded);
        } else if (days > 0) {
            timeValue = timeValue + days;
            timeParts = timeParts + formatReadableParts(days, DateTimeUtil.TimeParts.DAY, mode, isSingularNeeded);
        } else if (hours > 0) {
            timeValue = timeValue + hours;
            timeParts = timeParts + formatReadableParts(hours, DateTimeUtil.TimeParts.HOUR, mode, isSingularNeeded);
        } else if (minutes > 0) {
            minutes = (seconds >= 30) ? minutes + 1 : minutes;
            timeValue = timeValue + (minutes == 60 ? 1 : minutes);
            // When minutes round up to 60, the result is reported as 1 HOUR instead of 60 minutes.
            timeParts = timeParts + formatReadableParts(minutes == 60 ? 1 : minutes, minutes == 60 ? DateTimeUtil.TimeParts.HOUR : DateTimeUtil.TimeParts.MINUTE, mode, isSingularNeeded);
        } else if ("".equals(timeValue) && seconds > 0) {
            timeValue = timeValue + seconds;
            timeParts = timeParts + formatReadableParts(seconds, DateTimeUtil.TimeParts.SECOND, mode, isSingularNeeded);
        } else if ("".equals(timeValue) && millis > 0) {
            timeValue = timeValue + millis;
            timeParts = timeParts + formatReadableParts(millis, DateTimeUtil.TimeParts.MILLISECOND, mode, isSingularNeeded);
        } else if ("".equals(timeValue)) {
            timeValue = "-";
        }
        return new String[]{timeValue, timeParts};

    }

    /**
     * With isSingularNeeded false, the plural label is returned even for a value of 1.
     */
    static String formatReadableParts(long value, DateTimeUtil.TimeParts timePart, DateTimeUtil.TimeModes mode, boolean isSingularNeeded) {
        if (isSingularNeeded) {
            return value == 1 ? timePart.getValue(mode) : timePart.getPluralValue(mode);
        } else {
            return timePart.getPluralValue(mode);
        }
    }

    /**
     * Starting at TIMES index maxTimeLevel - 1, returns the first unit that divides timeDiff
     * exactly, so the value is never rounded. maxTimeLevel must be at least 1. A timeDiff of 0
     * matches the starting unit and returns "0" with a plural label. When no unit divides, the
     * result falls back to raw milliseconds.
     */
    public static String[] humanReadablePartsTruncatedToPreciseLevel(long timeDiff, int maxTimeLevel, boolean isSingularNeeded) {

        for (int i = maxTimeLevel - 1; i < DateTimeUtil.TIMES.size(); i++) {
            if (timeDiff % DateTimeUtil.TIMES.get(i) == 0) {
                long timeValue = timeDiff / DateTimeUtil.TIMES.get(i);
                // The label is the TIME_STRING entry, with "s" added unless a singular is wanted
                // and the value is 1.
                return new String[]{String.valueOf(timeValue), (isSingularNeeded && timeValue == 1) ? DateTimeUtil.TIME_STRING.get(i) : DateTimeUtil.TIME_STRING.get(i) + "s"};
            }
        }
        return new String[]{String.valueOf(timeDiff), (isSingularNeeded && timeDiff == 1) ? "millisecond" : "milliseconds"};
    }

    public static String[] humanReadablePartsTruncatedToPreciseLevel(long timeDiff, int maxTimeLevel) {

        // Singular labels are enabled by default.
        return humanReadablePartsTruncatedToPreciseLevel(timeDiff, maxTimeLevel, true);
    }

    /**
     * Builds a compact single-unit label using 30-day months and 365-day years, truncated; e.g.
     * 5400000 gives "1h". Negative input falls into the first branch and keeps its sign with "ms".
     */
    public static String getReadableTimeHistoValue(long millis) {
        int amount = -1;
        String unit = null;

        if (millis < 1000) {
            amount = (int) millis;
            unit = "ms";
        } else if (millis < 60000) {
            amount = (int) (millis / 1000);
            unit = "s";
        } else if (millis < 3600000) {
            amount = (int) (millis / 60000);
            unit = "m";
        } else if (millis < 86400000) {
            amount = (int) (millis / 3600000);
            unit = "h";
        } else if (millis < 604800000) {
            amount = (int) (millis / 86400000);
            unit = "d";
        } else if (millis < 2592000000L) {
            amount = (int) (millis / 604800000);
            unit = "w";
        } else if (millis < 31536000000L) {
            amount = (int) (millis / 2592000000L);
            unit = "M";
        } else {
            amount = (int) (millis / 31536000000L);
            unit = "y";
        }
        return amount + unit;
    }
    /**
     * Uses the same thresholds up to weeks, with full unit names. The unit is pluralised for 0 or
     * more than 1, so 0 gives "0 millis" and 120000 gives "2 mins".
     */
    public static String getMillisInReadableFormat(long millis) {
        int amount = -1;
        String unit = null;

        if (millis < 1000) {
            amount = (int) millis;
            unit = "milli";
        } else if (millis < 60000) {
            amount = (int) (millis / 1000);
            unit = "sec";
        } else if (millis < 3600000) {
            amount = (int) (millis / 60000);
            unit = "min";
        } else if (millis < 86400000) {
            amount = (int) (millis / 3600000);
            unit = "hour";
        } else if (millis < 604800000) {
            amount = (int) (millis / 86400000);
            unit = "day";
        } else {
            amount = (int) (millis / 604800000);
            unit = "week";
        }
        unit = (amount > 1 || amount == 0) ? unit + "s" : unit;
        return amount + " " + unit;
    }

    public static long convertHoursToMillis(long hours){
        // TimeUnit conversion to a finer unit saturates at Long.MAX_VALUE or Long.MIN_VALUE
        // instead of overflowing.
        return TimeUnit.HOURS.toMillis(hours);
    }

    public static long convertSecondsToMillis(long seconds){
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    public static long convertMillisToSeconds(long millis){
        // Conversion to a coarser unit truncates toward zero, e.g. 1999 ms gives 1.
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    public static long convertMillisToHours(long millis){
        return TimeUnit.MILLISECONDS.toHours(millis);
    }
    
    public static long convertMillisToDays(long millis){
        return TimeUnit.MILLISECONDS.toDays(millis);
    }

    public static long convertNanosToMillis(long nanos){
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * This function will return the time that is durationMillis after the current time, in the given unit.
     */
    public static long getTimeAfter(long durationMillis, TimeUnit unit) {
        // The result is an absolute epoch time, not a duration. Converting it to a coarser unit
        // truncates, so SECONDS drops the leftover millis.
        long epochMillis = DateTimeUtil.getCurrentTimeMillis() + durationMillis;
        return unit.convert(epochMillis, TimeUnit.MILLISECONDS);
    }

}
