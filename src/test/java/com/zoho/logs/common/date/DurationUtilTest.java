package com.zoho.logs.common.date;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DurationUtilTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Test
    void relativeTextsUseTheUnitTables() {
        assertEquals("1 day 1 hour", DurationUtil.toRelative(DAY + HOUR + 61_000, 2));
        assertEquals("0 seconds", DurationUtil.toRelative(999, 3));
        assertEquals("2 hours ago", DurationUtil.humanReadableRelativeTime(1_000_000, 1_000_000 + 2 * HOUR + 5));
        assertEquals("3 weeks left", DurationUtil.humanReadableRelativeTime(1_000_000 + 22 * DAY, 1_000_000));
        assertEquals("just now", DurationUtil.humanReadableRelativeTime(1_000_000, 1_000_500));
        assertArrayEquals(new String[]{"2", "hours"}, DurationUtil.humanReadablePartsTruncatedToPreciseLevel(2 * HOUR, 1));
    }

    @Test
    void truncatedPartsKeepOneUnitAndRoundMinutes() {
        assertArrayEquals(new String[]{"3", "mins"}, DurationUtil.humanReadablePartsTruncated(2 * 60_000 + 30_000, DateTimeUtil.TimeModes.MEDIUM, true));
        assertArrayEquals(new String[]{"1", "weeks"}, DurationUtil.humanReadablePartsTruncated(8 * DAY, DateTimeUtil.TimeModes.LONG, false));
        assertArrayEquals(new String[]{"-", ""}, DurationUtil.humanReadablePartsTruncated(0, DateTimeUtil.TimeModes.SHORT, true));
    }
}
