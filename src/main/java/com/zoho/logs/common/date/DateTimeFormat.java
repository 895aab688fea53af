/*
 * Maps a fixed set of date-time pattern strings to prebuilt java.time formatters, and converts
 * between text and epoch milliseconds or ZonedDateTime values. Each constant builds its formatter
 * once through getFormatter, which makes parsing case-insensitive and fills absent date and time
 * fields with defaults. Patterns with no zone letter are pinned to TimeZoneInfo's default zone,
 * while zoned patterns stay zoneless until a zone is supplied at format time. The static helpers
 * repeat the same steps for arbitrary patterns or formatters, building a new formatter on every
 * call instead of reusing a cached one.
 */
package com.zoho.logs.common.date;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

public enum DateTimeFormat {

    /**
     * Each constant's name spells out its pattern, using words for punctuation. Letters inside
     * single quotes are literal text, and square brackets that are not quoted mark optional
     * sections.
     */
    ISO_OFFSET_DATE_TIME("yyyy-MM-dd'T'HH:mmXXX"),
    ISO_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"),
    ISO_DATE_TIME_RFC_3339("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ"),
    /**
     * The zone ID is read from between literal brackets, so parsing takes its zone from the text
     * rather than from the default zone.
     */
    RFC_3339_EXTENDED("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'['VV']'"),
    ss("ss"),
    mm("mm"),
    HH("HH"),
    dd("dd"),
    EEE("EEE"),
    MM("MM"),
    MMM("MMM"),
    yyyy("yyyy"),
    HHmmssSSS("HHmmssSSS"),
    ss_SSS("ss_SSS"),
    yyyy_MM("yyyy_MM"),// e.g: 2021_10
    yyyy_bracket_MMM_hyphen("yyyy(MMM-"),
    yyyy_MM_W("yyyy_MM_W"),// e.g: 2021_10_2
    yyyy_Q("yyyy_Q"),
    yyyy_QQQ("yyyy QQQ"),
    yyyy_MM_dd("yyyy_MM_dd"),// e.g: 2021_10_17
    yyyy_MM_dd_HH("yyyy_MM_dd_HH"),// e.g: 2021_10_17_23
    yyyy_MM_dd_HH_mm("yyyy_MM_dd_HH_mm"),// e.g: 2021_10_17_23_00
    yyyy_MM_dd_HH_mm_ss("yyyy_MM_dd_HH_mm_ss"),
    MMM_space_dd_space_HH_colon_mm("MMM dd HH:mm"),
    MMM_space_dd_space_yyyy_space_HH_colon_mm_colon_ss("MMM dd yyyy HH:mm:ss"),
    yyyyMMdd("yyyyMMdd"),// e.g: 20211017
    yyyy_slash_MM("yyyy/MM"),
    yyyy_slash_MM_slash_dd("yyyy/MM/dd"),
    yyyy_slash_MM_slash_dd_slash_HH("yyyy/MM/dd/HH"),
    yyyy_slash_MM_slash_dd_slash_HH_slash_mm("yyyy/MM/dd/HH/mm"),
    yyyy_slash_MM_slash_dd_space_HH_colon_mm_colon_ss("yyyy/MM/dd HH:mm:ss"),
    MMMyyyy("MMMyyyy"),
    MM_hyphen_yyyy("MM-yyyy"),// e.g: 10-2021
    MMM_hyphen_yyyy("MMM-yyyy"),
    MMM_space_yyyy("MMM yyyy"),
    MMM_hyphen_dd_hyphen_yyyy("MMM-dd-yyyy"),
    dd_hyphen_MM_hyphen_yyyy("dd-MM-yyyy"),
    dd_hyphen_MM_hyphen_yyyy_space_z("dd-MM-yyyy z"),
    HH_colon_mm("HH:mm"),
    HH_colon_mm_colon_ss_colon_SSS("HH:mm:ss:SSS"),
    E_space_M_slash_dd_slash_yyyy("E M/dd/yyyy"),
    MMM_space_dd_space_Bracket_EEE_Bracket("MMM dd (EEE)"),
    MMM_space_dd_space_yyyy_space_Bracket_EEE_Bracket("MMM dd yyyy (EEE)"),
    MMM_space_dd_space_HH_colon_mm_colon_ss_space_yyyy("MMM dd HH:mm:ss yyyy"),
    dd_slash_MM_slash_yyyy("dd/MM/yyyy"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm("dd/MM/yyyy HH:mm"),
    /**
     * The time section is optional, so "17/10/2021" and "17/10/2021 23:05" both parse; a missing
     * time resolves to 00:00.
     */
    dd_slash_MM_slash_yyyy_op_space_HH_colon_mm("dd/MM/yyyy[ HH:mm]"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_space_z("dd/MM/yyyy HH:mm z"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss("dd/MM/yyyy HH:mm:ss"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss_dot_SSS("dd/MM/yyyy HH:mm:ss.SSS"),
    /**
     * Nested optional sections accept a date alone, a date with H:m, an added :s, and a one-, two-
     * or three-digit fraction, tried in that order.
     */
    d_slash_M_slash_yyyy_op_space_h_colon_m_op_colon_s_op_dot_SSSorSSorS("d/M/yyyy[ H:m[:s[[.SSS][.SS][.S]]]]"),
    dd_slash_MMM_slash_yyyy_space_HH_colon_mm_colon_ss("dd/MMM/yyyy HH:mm:ss"),
    dd_slash_MMM_slash_yyyy_colon_HH_colon_mm_colon_ss_space_Z("dd/MMM/yyyy:HH:mm:ss Z"),
    yyyy_hyphen_M_hyphen_d("yyyy-M-d"),
    yyyy_hyphen_M_hyphen_d_op_hyphen_H("yyyy-M-d[-H]"),
    yyyy_hyphen_MM_hyphen_dd("yyyy-MM-dd"),
    yyyy_hyphen_MM_hyphen_dd_space_HH("yyyy-MM-dd HH"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm("yyyy-MM-dd HH:mm"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss("yyyy-MM-dd HH:mm:ss"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_Z("yyyy-MM-dd HH:mm:ssZ"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_space_Z("yyyy-MM-dd HH:mm:ss Z"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_space_zzz("yyyy-MM-dd HH:mm:ss zzz"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_comma_SSS("yyyy-MM-dd HH:mm:ss,SSS"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_comma_SSS_space_Z("yyyy-MM-dd HH:mm:ss,SSS Z"),
    yyyy_hyphen_MM_hyphen_dd_T_HH_colon_mm_colon_ss_dot_SSSz("yyyy-MM-dd'T'HH:mm:ss.SSSz"),
    dd_space_MMM_space_yyyy("dd MMM yyyy"),
    dd_space_MMMM_space_yyyy("dd MMMM yyyy"),
    dd_space_MMMM_space_yyyy_comma_space_z("dd MMMM yyyy, z"),
    EEE_comma_space_dd_space_MMM_space_yyyy("EEE, dd MMM yyyy"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH("EEE, dd MMM yyyy HH"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm("EEE, dd MMM yyyy HH:mm"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm_colon_ss("EEE, dd MMM yyyy HH:mm:ss"),
    EEE_space_MMM_space_dd_space_HH_colon_mm_colon_ss_space_yyyy("EEE MMM dd HH:mm:ss yyyy"),

    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm("dd-MM-yyyy HH:mm"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_space_z("dd-MM-yyyy HH:mm z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss("dd-MM-yyyy HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z("dd-MM-yyyy HH:mm:ss Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z("dd-MM-yyyy HH:mm:ss z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_zzz("dd-MM-yyyy HH:mm:ss zzz"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS("dd-MM-yyyy HH:mm:ss:SSS"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_Z("dd-MM-yyyy HH:mm:ss:SSS Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_z("dd-MM-yyyy HH:mm:ss:SSS z"),
    MM_dd("MM_dd"),
    ddMMMyyyy_underscore_HH("ddMMMyyyy_HH"),
    ddMMMyyyy_underscore_HH_underscore_mm("ddMMMyyyy_HH_mm"),
    yy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss("yy-MM-dd HH:mm:ss"),
    yy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_comma_SSS("yy-MM-dd HH:mm:ss,SSS"),
    yy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_comma_SSS_space_Z("yy-MM-dd HH:mm:ss,SSS Z"),
    MM_slash_dd_slash_yyyy_space_hh_colon_mm_colon_ss_space_a_colon_SSS("MM/dd/yyyy hh:mm:ss a:SSS"),
    MM_slash_dd_slash_yyyy_space_hh_colon_mm_colon_ss_space_a("MM/dd/yyyy hh:mm:ss a"),
    MMM_space_dd_space_HH_colon_mm_colon_ss("MMM dd HH:mm:ss"),
    MMM_space_dd_space_HH_colon_mm_colon_ss_space_Z("MMM dd HH:mm:ss Z"),
    MMM_space_dd_comma_space_yyyy_space_hh_colon_mm_colon_ss_space_a("MMM dd, yyyy hh:mm:ss a"),
    yy_slash_MM_slash_dd_space_HH_colon_mm_colon_ss("yy/MM/dd HH:mm:ss"),
    /**
     * The quoted brackets and the pipe are literal characters, so the text must contain them
     * exactly.
     */
    squareBracket_HH_colon_mm_colon_ss_colon_SSS_squareBracket_pipe_squareBracket_MM_hyphen_dd_hyphen_yyyy_squareBracket("'['HH:mm:ss:SSS']'|'['MM-dd-yyyy']'"),
    HH_colon_mm_colon_ss_comma_SSS("HH:mm:ss,SSS");

    private static final String TWELVE_HOUR_PATTERN = "h";
    private static final String AM_PM_PATTERN = "a";
    private static final String ZONE_OFFSET_PATTERN = "Z";
    private static final String ZONE_NAME_PATTERN = "z";
    private static final String ZONE_OFFSET_UPPER_X_PATTERN = "X";
    private static final String ZONE_OFFSET_LOWER_X_PATTERN = "x";
    private static final String ZONE_ID_PATTERN = "V";
    /**
     * Built once per constant and shared by every call; the methods below derive zoned copies with
     * withZone instead of changing it.
     */
    private final DateTimeFormatter formatter;
    private final String pattern;

    DateTimeFormat(String dateTimePattern) {
        this.pattern = dateTimePattern;
        this.formatter = getFormatter(dateTimePattern);
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * Needs a zone, either from the text or pinned by getFormatter. With a UTC default zone,
     * yyyy_MM parses "2021_10" as 2021-10-01T00:00 UTC, giving 1633046400000.
     */
    public long parseToEpochMilli(String timestamp) {
        return parseToEpochMilli(formatter, timestamp);
    }

    /**
     * A zone parsed from the text still takes precedence over the given timeZone, which only
     * applies when the pattern has no zone field.
     */
    public long parseToEpochMilli(String timestamp, TimeZone timeZone) {
        return parseToEpochMilli(formatter.withZone(timeZone.toZoneId()), timestamp);
    }

    /**
     * Instant.from needs a complete date, time and zone; for a zoned formatter with no override,
     * input text lacking zone information throws DateTimeException.
     */
    public static long parseToEpochMilli(DateTimeFormatter dateTimeFormatter, String timestamp) {
        TemporalAccessor accessor = dateTimeFormatter.parse(timestamp);
        return Instant.from(accessor).toEpochMilli();
    }

    /**
     * Always renders in the default zone, whatever zone the constant's formatter carries.
     */
    public String formattedCurrentEpochMilli() {
        return formatter.withZone(TimeZoneInfo.getDefaultZoneId()).format(Instant.now());
    }

    /**
     * The value's own zone replaces the default zone pinned to zoneless patterns, so the output
     * shows the value's local fields.
     */
    public String format(ZonedDateTime zonedDateTime) {
        return zonedDateTime.format(formatter.withZone(zonedDateTime.getZone()));
    }

    /**
     * With a UTC default zone, yyyy_MM_dd formats 0 as "1970_01_01".
     */
    public String format(long epochMilli) {
        return formatFromEpochMilli(formatter.withZone(TimeZoneInfo.getDefaultZoneId()), epochMilli);
    }

    /**
     * A null zone falls back to the default zone instead of failing.
     */
    public String format(long epochMilli, TimeZone timeZone) {
        if (timeZone == null) {
            return format(epochMilli);
        }
        return formatFromEpochMilli(formatter, epochMilli, timeZone);
    }

    /**
     * Calls parseDefaulting after appendPattern so that defaults only fill fields the text did not
     * supply. For example, HH_colon_mm parses "23:05" as 1970-01-01T23:05.
     */
    public static DateTimeFormatter getFormatter(String format) {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.parseCaseInsensitive();
        builder.appendPattern(format);
        builder.parseDefaulting(ChronoField.YEAR_OF_ERA, 1970).parseDefaulting(ChronoField.MONTH_OF_YEAR, 1).parseDefaulting(ChronoField.DAY_OF_MONTH, 1);
        // Twelve-hour patterns resolve their hour through CLOCK_HOUR_OF_AMPM, so the default must
        // be placed on that field rather than on HOUR_OF_DAY.
        if(isTwelveHourFormat(format)) {
            builder.parseDefaulting(ChronoField.CLOCK_HOUR_OF_AMPM, 0);
        } else {
            builder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
        }
        builder.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0);
        // Patterns without a zone fall back to the default zone
        if(hasTimeZonePattern(format)) {
            return builder.toFormatter();
        }
        return builder.toFormatter().withZone(TimeZoneInfo.getDefaultZoneId());
    }

    /**
     * Formatting an Instant needs a zone to compute calendar fields, so zoneless formatters get
     * the default zone here. Formatters already carrying a zone keep it.
     */
    public static String formatFromEpochMilli(DateTimeFormatter dateTimeFormatter, long epochMilli) {
        Instant instant = Instant.ofEpochMilli(epochMilli);
        if(dateTimeFormatter.getZone() == null) {
            return dateTimeFormatter.withZone(TimeZoneInfo.getDefaultZoneId()).format(instant);
        }
        return dateTimeFormatter.format(instant);
    }


    /**
     * The given zone overrides any zone already on the formatter; a null timeZone is not handled
     * here and fails when toZoneId is called.
     */
    public static String formatFromEpochMilli(DateTimeFormatter dateTimeFormatter, long epochMilli, TimeZone timeZone) {
        return formatFromEpochMilli(dateTimeFormatter.withZone(timeZone.toZoneId()), epochMilli);
    }

    /**
     * Builds a fresh formatter per call; zoneless patterns are pinned to the default zone by
     * getFormatter.
     */
    public static String formatFromEpochMilli(String pattern, long epochMilli) {
        return formatFromEpochMilli(getFormatter(pattern), epochMilli);
    }

    public static String formatFromEpochMilli(String pattern, long epochMilli, TimeZone timeZone) {
        return formatFromEpochMilli(getFormatter(pattern), epochMilli, timeZone);
    }

    /**
     * A plain substring test on the raw pattern, so an "a" or "h" inside a quoted literal also
     * counts as a twelve-hour marker.
     */
    private static boolean isTwelveHourFormat(String format) {
        return format.contains(TWELVE_HOUR_PATTERN) || format.contains(AM_PM_PATTERN);
    }

    /**
     * Any of the letters Z, z, X, x or V anywhere in the pattern, including inside quoted
     * literals, marks the pattern as zoned.
     */
    private static boolean hasTimeZonePattern(String format) {
        return format.contains(ZONE_OFFSET_PATTERN) || format.contains(ZONE_NAME_PATTERN) ||
                format.contains(ZONE_OFFSET_UPPER_X_PATTERN) || format.contains(ZONE_OFFSET_LOWER_X_PATTERN) ||
                format.contains(ZONE_ID_PATTERN);
    }
}
