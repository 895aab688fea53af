package com.zoho.logs.common.date;

import com.zoho.logs.common.exception.LogException;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DateUtilTest {

    private static long local(int year, int month, int day, int hour, int minute) {
        return LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void periodsAndMonthRangesFollowTheLocalCalendar() {
        long time = local(2024, 5, 17, 10, 20);
        assertEquals(local(2024, 4, 1, 0, 0), DateConstants.TimeDimensions.quarter.getStartTime(time));
        assertEquals(local(2024, 7, 1, 0, 0) - 1, DateConstants.TimeDimensions.quarter.getEndTime(time));
        assertEquals(local(2025, 1, 1, 0, 0) - 1, DateConstants.TimeDimensions.year.getEndTime(time));
        assertEquals(2, DateUtil.getHourBetweenMillis(local(2024, 5, 17, 10, 20), local(2024, 5, 17, 11, 5)));
        List<int[]> months = DateUtil.getYearsAndMonthsBetweenMillis(local(2023, 11, 30, 23, 0), local(2024, 2, 1, 0, 0));
        assertEquals(4, months.size());
        assertArrayEquals(new int[]{2023, 11}, months.get(0));
        assertArrayEquals(new int[]{2024, 2}, months.get(3));
    }

    @Test
    void searchDateWidensEndTimesAndResolvesTheRepeatedDstHour() throws Exception {
        Object[] end = DateFormat.getTimeInMillisForSearchUserDate("05/08/2018 10:55", TimeZone.getTimeZone("UTC"), true);
        assertArrayEquals(new Object[]{Instant.parse("2018-08-05T10:55:59.999Z").toEpochMilli(), "2018-08-05", "10:55"}, end);
        // 01:30 happens twice in New York on 4 Nov 2018: a start takes the first, an end the second.
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        assertEquals(Instant.parse("2018-11-04T05:30:00Z").toEpochMilli(), DateFormat.getTimeInMillisForSearchUserDate("04/11/2018 01:30", newYork, false)[0]);
        assertEquals(Instant.parse("2018-11-04T06:30:59.999Z").toEpochMilli(), DateFormat.getTimeInMillisForSearchUserDate("04/11/2018 01:30", newYork, true)[0]);
        LogException e = assertThrows(LogException.class, () -> DateFormat.getTimeInMillisForSearchUserDate("5/8/2018", newYork, false));
        assertEquals(LogException.LogErrorCodes.INVALID_DATE_FORMAT, e.getErrorCode());
    }

    @Test
    void searchEndGivenAsADateOnlyReachesTheEndOfThatDay() throws Exception {
        Object[] end = DateFormat.getTimeInMillisForSearchUserDate("05/08/2018", TimeZone.getTimeZone("UTC"), true);
        assertArrayEquals(new Object[]{Instant.parse("2018-08-05T23:59:59.999Z").toEpochMilli(), "2018-08-05", "23:59"}, end);
    }

    @Test
    void userDatePartsAreReadInTheGivenZone() {
        assertEquals(Instant.parse("2024-05-17T10:20:00Z").toEpochMilli(), DateFormat.getTimeInMillisForUserDate("2024-05-17-10-20", TimeZone.getTimeZone("UTC")));
        assertEquals(0, DateFormat.getTimeInMillisForUserDate("2024-05", TimeZone.getTimeZone("UTC")));
    }
}
