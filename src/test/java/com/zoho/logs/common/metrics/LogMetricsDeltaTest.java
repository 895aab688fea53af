package com.zoho.logs.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LogMetricsDeltaTest {

	@Test
	void counterDeltaMovesOnlyOnCommit() {
		LogCounter counter = new LogCounter();
		counter.inc(5);
		assertEquals(5, counter.getDelta());
		counter.inc(3);
		assertEquals(8, counter.getDelta());
		counter.inc(2);
		counter.commit();
		assertEquals(2, counter.getDeltaAndCommit());
		assertEquals(0, counter.getDelta());
	}

	@Test
	void meterDeltaMovesOnEverySample() {
		LogMeter meter = new LogMeter();
		meter.mark(7);
		assertEquals(7, meter.getDelta());
		assertEquals(0, meter.getDelta());
		meter.mark();
		assertEquals(1, meter.getDelta());
	}

	@Test
	void timerDeltaCountsTimedEvents() {
		LogTimer timer = new LogTimer();
		timer.update(3, TimeUnit.MILLISECONDS);
		timer.update(4, TimeUnit.MILLISECONDS);
		assertEquals(2, timer.getDeltaAndCommit());
		timer.update(1, TimeUnit.MILLISECONDS);
		assertEquals(1, timer.getDelta());
	}
}
