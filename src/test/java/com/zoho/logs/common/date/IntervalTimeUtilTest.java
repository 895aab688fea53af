package com.zoho.logs.common.date;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IntervalTimeUtilTest {

    @Test
    void aDayAcrossTheSpringChangeEndsAtTheNextLocalMidnight() {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        long midnight = Instant.parse("2024-03-10T05:00:00Z").toEpochMilli();
        long nextMidnight = Instant.parse("2024-03-11T04:00:00Z").toEpochMilli();
        long day = 86_400_000L;
        assertEquals(nextMidnight, IntervalTimeUtil.getJavaTimeIntervalAddedTime(midnight, day, newYork));
        assertEquals(nextMidnight - 1, IntervalTimeUtil.getJavaTimeIntervalAddedEndTime(midnight, day, newYork));
        assertEquals(midnight, IntervalTimeUtil.getJavaTimeIntervalReducedTime(nextMidnight, day, newYork));
    }
}
