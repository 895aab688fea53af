package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.date.DateTimeUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Exponentially weighted moving average of the rate of one log type's messages, updated on every
 * tick. The subclasses schedule their own ticks.
 */
public class EWMAThrottler {

	private static final int INTERVAL = 5; // 5 second

	/**
	 * alpha = 1 - e^(-5/60/5) for a 5-minute window, about 0.0165.
	 */
	protected static final double M5_ALPHA = 1 - Math.exp(-INTERVAL / 60.0 / 5);

	private final AtomicLong uncounted = new AtomicLong();
	private final double alpha;
	private final double interval;
	protected volatile double rate = 0.0;
	private volatile boolean initialized = false;
	protected volatile double previousRate = 0.0;
	protected long lastUpdatedTime = -1L;
	protected final String logtype;

	/**
	 * @param alpha        the smoothing constant
	 * @param interval     the interval at which {@link #tick()} is called
	 * @param intervalUnit the time unit of the tick interval
	 * @param logType      log type the throttler is for
	 */
	public EWMAThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
		this.interval = intervalUnit.toNanos(interval);
		this.alpha = alpha;
		this.logtype = logType;
	}

	public void update(long n) {
		uncounted.addAndGet(n);
	}

	public void mark() {
		update(1);
	}

	/**
	 * Folds the events counted since the last tick into the average; the first tick seeds it.
	 */
	public void tick() {
		final long count = uncounted.getAndSet(0);
		final double instantRate = count / interval;
		previousRate = initialized ? rate : instantRate;
		rate = initialized ? rate + (alpha * (instantRate - rate)) : instantRate;
		lastUpdatedTime = DateTimeUtil.getCurrentTimeMillis();
		initialized = true;
	}

	public double rate(TimeUnit rateUnit) {
		return rate * (double) rateUnit.toNanos(1);
	}

	public String getLogType() {
		return logtype;
	}
}
