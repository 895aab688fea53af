/*
 * Converts between epoch milliseconds and date-time text for a fixed set of patterns, and parses
 * user-entered search and alert dates. Each enum constant compiles its pattern once through
 * getFormatter, which fills missing fields with 1970-01-01 00:00:00 and attaches the system zone
 * when the pattern has no offset; parse and the format methods then reuse that formatter. The
 * static helpers build a new formatter on each call. The search-date path picks a SimpleDateFormat
 * pattern from the input length, resolves DST overlaps through DateUtil, and then rounds end times
 * up.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.NumberUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

public enum DateFormat
{
    /**
     * ZZZZZ prints the offset with a colon, or "Z" when the offset is zero.
     */
    ISO_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"),
    ISO_DATE_TIME_RFC_3339("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ"), // 2020-11-06T00:00:00.000000Z
    /**
     * VV reads or writes a zone id. This pattern has no Z or z, so it still gets the system zone
     * attached, but when parsing, a zone id found in the text takes precedence over that zone.
     */
    RFC_3339_EXTENDED("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'['VV']'"), // 2020-11-10T08:28:32.000000[Asia/Kolkata]

    mm("mm"), // 12

    HH("HH"), // 12

    dd("dd"), // 16

    EEE("EEE"), // Sat

    MM("MM"), // 10

    MMM("MMM"), // Oct

    yyyy("yyyy"), // 2017

    ss_SSS("ss_SSS"),
    yyyy_MM("yyyy_MM"), // 2019_03
    yyyy_bracket_MMM_hyphen("yyyy(MMM-"), // 2019(Mar-
    yyyy_MM_W("yyyy_MM_W"), // 2019_03_1
    yyyy_Q("yyyy_Q"), // 2019_1
    yyyy_QQQ("yyyy QQQ"), // 2019 Q1
    yyyy_MM_dd("yyyy_MM_dd"), // 2018_08_05
    yyyy_MM_dd_HH("yyyy_MM_dd_HH"), // 2018_08_05_08
    yyyy_MM_dd_HH_mm("yyyy_MM_dd_HH_mm"),
    yyyy_MM_dd_HH_mm_ss("yyyy_MM_dd_HH_mm_ss"), // 2018_08_05_08_15_30
    MMM_space_dd_space_yyyy_space_HH_colon_mm_colon_ss("MMM dd yyyy HH:mm:ss"), // Nov 02 2019 12:25:23
    MMM_space_dd_space_HH_colon_mm("MMM dd HH:mm"), //Nov 02 12:25
    yyyy_slash_MM("yyyy/MM"), // 2018/08
    yyyy_slash_MM_slash_dd("yyyy/MM/dd"), // 2018/08/05

    dd_slash_MM_slash_yyyy("dd/MM/yyyy"), // 05/08/2018
    yyyy_slash_MM_slash_dd_slash_HH("yyyy/MM/dd/HH"), // 2018/08/05/10
    yyyy_slash_MM_slash_dd_slash_HH_slash_mm("yyyy/MM/dd/HH/mm"),
    MM_hyphen_yyyy("MM-yyyy"), // 08-2018

    MMM_hyphen_yyyy("MMM-yyyy"), // "MMM-yyyy" eg: JAN-2019
    MMM_space_yyyy("MMM yyyy"), // "MMM yyyy" eg: JAN 2019
    MMM_hyphen_dd_hyphen_yyyy("MMM-dd-yyy"), // "MMM-dd-yyy" eg: JAN-12-2019
    yyyy_hyphen_MM_hyphen_dd("yyyy-MM-dd"), // 2018-08-05
    dd_hyphen_MM_hyphen_yyyy("dd-MM-yyyy"), // 05-08-2018

    HH_colon_mm("HH:mm"), // 10:45
    HH_colon_mm_colon_ss_colon_SSS("HH:mm:ss:SSS"),
    E_space_M_slash_dd_slash_yyyy("E M/dd/yyyy"), // 'Tue 12/17/2019'
    MMM_space_dd_space_Bracket_EEE_Bracket("MMM dd (EEE)"), // 'Dec 17 (Tue)'

    yyyy_hyphen_MM_hyphen_dd_space_HH("yyyy-MM-dd HH"), // 2018-08-05 10
    dd_slash_MM_slash_yyyy_space_HH_colon_mm("dd/MM/yyyy HH:mm"), // 05/08/2018 10:55
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm("yyyy-MM-dd HH:mm"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss("yyyy-MM-dd HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm("dd-MM-yyyy HH:mm"),

    dd_space_MMM_space_yyyy("dd MMM yyyy"), // 05 Aug 2018
    EEE_comma_space_dd_space_MMM_space_yyyy("EEE, dd MMM yyyy"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH("EEE, dd MMM yyyy HH"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm("EEE, dd MMM yyyy HH:mm"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm_colon_ss("EEE, dd MMM yyyy HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss("dd-MM-yyyy HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z("dd-MM-yyyy HH:mm:ss Z"), // 20-04-2018 17:33:57 +0530
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z("dd-MM-yyyy HH:mm:ss z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS("dd-MM-yyyy HH:mm:ss:SSS"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_Z("dd-MM-yyyy HH:mm:ss:SSS Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_z("dd-MM-yyyy HH:mm:ss:SSS z"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss("dd/MM/yyyy HH:mm:ss"),
    yyyyMMdd("yyyyMMdd"), // 20200122
    HHmmssSSS("HHmmssSSS"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss_dot_SSS("dd/MM/yyyy HH:mm:ss.SSS"),
    MM_dd("MM_dd");



    public final String pattern;
    private final DateTimeFormatter formatter;
    /**
     * Runs during enum initialisation, so an invalid pattern throws from appendPattern and the
     * whole DateFormat type then fails to initialise.
     */
    DateFormat(String pattern)
    {
        this.pattern = pattern;
        // The zone attached here is the system default at initialisation and stays fixed. Parse of
        // zone-less patterns keeps that zone, whereas the format methods read the default again on
        // every call.
        this.formatter = getFormatter(pattern);
    }

    /**
     * Parsing "10:45" with HH_colon_mm gives 10:45 on 1 Jan 1970 in the zone fixed at
     * initialisation, because the missing date fields take their defaults. Text that does not
     * match throws DateTimeParseException.
     */
    public long parse(String dateTime)
    {
        return getEpochMilli(formatter,dateTime);
    }

    public String format()
    {
        return formatter.withZone(getZoneId()).format(Instant.now());
    }

    public String format(long timeInMillis)
    {
        return getFormatted(formatter.withZone(getZoneId()), timeInMillis);
    }

    public String format(long timeInMillis, TimeZone timeZone)
    {
        if(timeZone == null)
        {
            return format(timeInMillis);
        }
        return getFormatted(formatter, timeInMillis, timeZone);
    }

    public static String getReadableTimeWithTimeZone(long time)
    {
        if ( time == 0 )
        {
            return "-";
        }
        // The z pattern prints a zone name. Because it leaves the formatter without a zone,
        // getFormatted supplies the system one.
        return getFormatted("dd-MM-yyyy HH:mm:ss z", time);
    }

    // Patterns without an offset or zone name get the system default zone
    public static DateTimeFormatter getFormatter(String format)
    {
        DateTimeFormatterBuilder build = new DateTimeFormatterBuilder();
        build.appendPattern(format);
        // parseDefaulting fills only the fields the text did not supply, so yyyy_MM parses
        // "2019_03" as 1 Mar 2019 00:00:00.
        build.parseDefaulting(ChronoField.YEAR_OF_ERA, 1970L).parseDefaulting(ChronoField.MONTH_OF_YEAR, 1L).parseDefaulting(ChronoField.DAY_OF_MONTH, 1L);
        build.parseDefaulting(ChronoField.HOUR_OF_DAY, 0L).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L);

        // Without a zone, neither Instant.from nor formatting an Instant can fix a point in time,
        // so zone-less patterns get the system zone. Patterns with Z or z read their offset from
        // the text when parsing and receive a zone from getFormatted when formatting.
        if(!format.contains("Z") && !format.contains("z"))
        {
            return build.toFormatter().withZone(getZoneId());
        }
        return build.toFormatter();
    }

    private static ZoneId getZoneId()
    {
        return ZoneId.systemDefault();
    }

    //-----------------------DateTimeFormatter client need to care about ZoneId
    public static long getEpochMilli(DateTimeFormatter dateTimeFormatter, String dateTime)
    {
        final TemporalAccessor temporalAccessor = dateTimeFormatter.parse(dateTime);
        return Instant.from(temporalAccessor).toEpochMilli();
    }

    public static String getFormatted(DateTimeFormatter dateTimeFormatter, long timeInMillis)
    {
        // A formatter that already carries a zone keeps it; only zone-less formatters get the
        // system default.
        return dateTimeFormatter.getZone() == null ? dateTimeFormatter.withZone(getZoneId()).format(Instant.ofEpochMilli(timeInMillis)): dateTimeFormatter.format(Instant.ofEpochMilli(timeInMillis));
    }

    public static String getFormatted(DateTimeFormatter dateTimeFormatter, long timeInMillis, TimeZone timeZone)
    {
        // timeZone must be non-null, since toZoneId is called on it. The given zone replaces any
        // zone the formatter carries.
        return  getFormatted(dateTimeFormatter.withZone(timeZone.toZoneId()),timeInMillis);
    }

    public static String getFormatted(String format, long timeInMillis)
    {
        final DateTimeFormatter dtf = getFormatter(format);
        return getFormatted(dtf,timeInMillis);
    }

    public static String getFormatted(String format, long timeInMillis, TimeZone timeZone)
    {
        final DateTimeFormatter dtf = getFormatter(format);
        return getFormatted(dtf,timeInMillis,timeZone);
    }


    public static long getTimeInMillisForUserDate(String date) {
        return getTimeInMillisForUserDate(date, TimeZone.getDefault());
    }
    public static long getTimeInMillisForUserDate(String date, TimeZone tz) {
        long time = 0;
        String[] dateParams = DateUtil.parseUserDateString(date);
        // A null array, or one with fewer than three parts, returns 0. The parts are read as year,
        // month, day, then hour, minute and second as far as they go, and missing ones stay 0. For
        // example, the five parts 2018, 08, 05, 10, 55 give 10:55:00 in tz.
        if (null != dateParams && dateParams.length >= 3) {
            int year = NumberUtil.parseInt(dateParams[0]);
            int month = NumberUtil.parseInt(dateParams[1]);
            int day = NumberUtil.parseInt(dateParams[2]);
            int hrs = 0,min = 0, sec = 0;
            if (dateParams.length >= 6) {
                sec = NumberUtil.parseInt(dateParams[5]);
                min = NumberUtil.parseInt(dateParams[4]);
                hrs = NumberUtil.parseInt(dateParams[3]);
            } else if (dateParams.length >= 5) {
                min = NumberUtil.parseInt(dateParams[4]);
                hrs = NumberUtil.parseInt(dateParams[3]);
            } else if (dateParams.length >= 4) {
                hrs = NumberUtil.parseInt(dateParams[3]);
            }
            return DateUtil.getTimeInMillis(year, month, day, hrs, min, sec, tz);
        }
        return time;
    }

    public static Object[] getTimeInMillisForSearchUserDate(String date, TimeZone tz, boolean isEndTime)  throws LogException, ParseException
    {
        String format = "";
        long incrTime = 0;
        tz = tz == null ? TimeZone.getDefault() : tz;
        // Only the length picks the pattern. A string of the right length whose content does not
        // match fails later during parsing, and a null date throws NullPointerException here.
        switch (date.length()) {//No I18N
            case 10:
                // For end times, length 10 is read as 23:59:59.999 of that day in tz, so a day made
                // shorter or longer by DST still ends at its last millisecond. Length 16 adds 59,999 ms
                // and length 19 adds 999 ms, so the end '05/08/2018 10:55:30' becomes 10:55:30.999.
                // Length 23 adds nothing.
                format = isEndTime ? "dd/MM/yyyy HH:mm:ss.SSS" : "dd/MM/yyyy";// No I18N
                date = isEndTime ? date + " 23:59:59.999" : date;
                break;
            case 16:
                format = "dd/MM/yyyy HH:mm";// No I18N
                incrTime = isEndTime ? (DateConstants.ONE_MINUTE_IN_MILLIS - 1) : 0;
                break;
            case 19:
                format = "dd/MM/yyyy HH:mm:ss";// No I18N
                incrTime = isEndTime ? 999 : 0;
                break;
            case 23:
                format = "dd/MM/yyyy HH:mm:ss.SSS";// No I18N
                break;
            default:
                throw new LogException(LogException.LogErrorCodes.INVALID_DATE_FORMAT, "Invalid date format");//No I18N
        }

        // A new SimpleDateFormat is built on each call, so no instance is shared between threads.
        // It is lenient by default, so out-of-range fields such as day 32 roll over instead of
        // failing.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(tz);// No I18N

        long time = getTimeInMillisWithDstChange(date,format,isEndTime,tz,isEndTime,sdf);

        // The rounding is added after DST resolution, so it shifts the chosen instant: an end of
        // "05/08/2018 10:55" becomes 10:55:59.999.
        time = incrTime > 0 ? (time + incrTime) : time;

        // The date and time strings are formatted from the rounded value in tz, so they always
        // match the returned millis.
        return new Object[]{time,yyyy_hyphen_MM_hyphen_dd.format(time,tz),HH_colon_mm.format(time,tz)};
    }

    public static long getTimeInMillisForAlertDate(String date) throws Exception
    {
        // Reads in the JVM default zone. DateFormat.parse may stop before the end of the text, so
        // trailing characters are not rejected.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");// No I18N
        sdf.setTimeZone(TimeZone.getDefault());// No I18N
        return sdf.parse(date).getTime();
    }

    public static long getTimeInMillisForDate(String date) throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");// No I18N
        sdf.setTimeZone(TimeZone.getDefault());// No I18N
        return sdf.parse(date).getTime();
    }

    // An ambiguous local time in a DST transition resolves to the later instant for end times, the earlier otherwise
    private static long getTimeInMillisWithDstChange(String date,String format,boolean addEndTime, TimeZone tz,boolean isEndTime,SimpleDateFormat sdf) throws ParseException
    {
        long time;
        // useDaylightTime follows the zone's latest rules, so a zone that no longer uses DST takes
        // this direct parse even for past dates.
        if (!tz.useDaylightTime())
        {
            time = sdf.parse(date).getTime();
        }
        else
        {
            // DateUtil reads the same text under the zone's different names. The overlap branch
            // below uses the first two results, so it needs at least two.
            Long[] times = DateUtil.getTimeInMillisWithDifferentTZNames(date, format, tz);

            if (!DateUtil.isTimeDuringDst(times, tz))
            {
                time = sdf.parse(date).getTime();
            }
            else
            {
                if (isEndTime)
                {
                    time = Math.max(times[0], times[1]);
                }
                else
                {
                    time = Math.min(times[0], times[1]);
                }
            }
        }
        return time;
    }

}
