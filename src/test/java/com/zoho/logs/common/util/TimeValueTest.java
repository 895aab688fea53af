package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimeValueTest {

	@Test
	void printsDurationsInTheLargestFittingUnit() {
		assertEquals("1.5m", TimeValue.getString(90_000));
		assertEquals("2h", TimeValue.getString(7_200_000));
		assertEquals("0s", TimeValue.getString(0));
		assertEquals("-5", TimeValue.getString(-5));
		assertEquals("1.9s", new TimeValue(1999).toString());
		assertEquals("250micros", new TimeValue(250, TimeUnit.MICROSECONDS).toString());
		assertEquals("250us", new TimeValue(250, TimeUnit.MICROSECONDS).toStringForVer(TimeValue.VER1));
	}

	@Test
	void readsHumanTimesAsMicroseconds() {
		assertEquals(1_500_000L, TimeValue.getLongForReadableTime("1.5s"));
		assertEquals(2_000L, TimeValue.getLongForReadableTime("2MS"));
		assertEquals(60_000_000L, TimeValue.getLongForReadableTime("1m"));
		assertThrows(NumberFormatException.class, () -> TimeValue.getLongForReadableTime("5y"));
	}

	@Test
	void comparesByTotalDurationAndMeasuresSpans() {
		assertEquals(TimeValue.timeValueSeconds(1), TimeValue.timeValueMillis(1000));
		assertEquals(TimeValue.timeValueSeconds(1).hashCode(), TimeValue.timeValueMillis(1000).hashCode());
		assertEquals(1L, TimeValue.getTimeDuration(0, 1500, TimeUnit.MICROSECONDS).t1());
		assertEquals("3m", TimeValue.getTimeDuration(1000, 181_000, TimeUnit.MILLISECONDS).t2());
	}
}
