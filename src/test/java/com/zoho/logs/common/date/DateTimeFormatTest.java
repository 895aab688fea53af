/*
 * Checks that a 12-hour pattern parses an upper-case month and a lower-case marker in UTC. It also
 * checks that format renders that instant in a given zone, and in the default zone when the zone
 * is null.
 */
package com.zoho.logs.common.date;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DateTimeFormatTest {

    @Test
    void parsesTwelveHourTextInAnyCaseAndFormatsInTheGivenZone() {
        long time = DateTimeFormat.MMM_space_dd_comma_space_yyyy_space_hh_colon_mm_colon_ss_space_a.parseToEpochMilli("OCT 06, 2021 03:15:20 pm", TimeZone.getTimeZone("UTC"));
        assertEquals(Instant.parse("2021-10-06T15:15:20Z").toEpochMilli(), time);
        // 15:15:20 UTC plus Kolkata's 5:30 offset gives 20:45:20.
        assertEquals("2021-10-06 20:45:20", DateTimeFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss.format(time, TimeZone.getTimeZone("Asia/Kolkata")));
        // A null zone means the default one.
        assertEquals(DateTimeFormat.HH_colon_mm.format(time, TimeZone.getDefault()), DateTimeFormat.HH_colon_mm.format(time, null));
    }
}
