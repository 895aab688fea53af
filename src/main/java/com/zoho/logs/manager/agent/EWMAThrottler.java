package com.zoho.logs.manager.agent;

import com.zoho.logs.common.date.DateUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * EWMAThrottler calculates the exponentially weighted moving average of the rate for every interval
 *
 *
 */

public class EWMAThrottler {

	protected static final int INTERVAL = 5; // 5 second

	private static final double MINUTES_PER_SECOND = 60.0;

	private static final int ONE_MINUTE = 1;
	private static final int FIVE_MINUTES = 5;
	private static final int FIFTEEN_MINUTES = 15;

	/**
	 * alpha = 1 - e^(-5/60/N) for an N-minute window. That is about 0.080 for 1 minute, 0.0165 for
	 * 5 and 0.0055 for 15.
	 */
	protected static final double M1_ALPHA = 1 - Math.exp(-INTERVAL / MINUTES_PER_SECOND / ONE_MINUTE);
	protected static final double M5_ALPHA = 1 - Math.exp(-INTERVAL / MINUTES_PER_SECOND / FIVE_MINUTES);
	protected static final double M15_ALPHA = 1 - Math.exp(-INTERVAL / MINUTES_PER_SECOND / FIFTEEN_MINUTES);

	protected final AtomicLong uncounted = new AtomicLong();
	protected final double alpha;
	protected final double interval;
	protected volatile double rate = 0.0;
	protected volatile boolean initialized = false;
	protected volatile double previousRate = 0.0;
	protected long lastUpdatedTime = -1L;
	/**
	 * Shared by every throttler's tick task.
	 */
	protected static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	protected final String service;
	protected final String logtype;

	private static final Logger LOGGER = Logger.getLogger(EWMAThrottler.class.getName());

	/**
	 * Creates new EWMAthrottler for messageType logs with the given alpha and
	 * interval.
	 * 
	 * @param alpha        the smoothing constant
	 * @param interval     the interval at which {@link #tick()} is called
	 * @param intervalUnit the time unit of the tick interval
	 * @param serviceName  service for which throttler is needed
	 * @param logType      logType for which throttler is needed
	 */
	public EWMAThrottler(double alpha, long interval, TimeUnit intervalUnit, String serviceName,
			String logType) {
		// Stored in nanoseconds, so instantRate is events per nanosecond. For example, 5 seconds
		// is 5e9.
		this.interval = intervalUnit.toNanos(interval);
		this.alpha = alpha;
		this.service = serviceName;
		this.logtype = logType;
	}

	/**
	 * Updates the moving average with new values.
	 * 
	 * @param n the number of events
	 */
	public void update(long n) {
		uncounted.addAndGet(n);
	}

	/**
	 * Mark the occurrence of an event.
	 */
	public void mark() {
		update(1);
	}

	/**
	 * Updates the exponentially weighted moving average.This method is called for
	 * every interval
	 */
	public void tick() {
		// getAndSet drains the count atomically, so events marked during a tick are counted in the
		// next one.
		final long count = uncounted.getAndSet(0);
		final double instantRate = count / interval;
		// The first tick seeds the rate directly instead of averaging up from zero.
		if (initialized) {
			// previousRate and lastUpdatedTime are what EWMASentThrottler compares to align its
			// rate with the log throttler's tick.
			previousRate = rate;
			lastUpdatedTime = DateUtil.getCurrentTimeMillis();
			rate += (alpha * (instantRate - rate));
		} else {
			rate = instantRate;
			previousRate = rate;
			lastUpdatedTime = DateUtil.getCurrentTimeMillis();
			initialized = true;
		}
	}

	/**
	 * Returns the rate of the events at the time the snapshot was taken.
	 * 
	 * @param rateUnit the unit of the rate
	 * @return the rate in the given {@code rateUnit}
	 */
	public double rate(TimeUnit rateUnit) {
		// Multiplying the per-nanosecond rate by nanoseconds per unit converts it; for minutes
		// that factor is 6e10.
		return rate * (double) rateUnit.toNanos(1);

	}

	/**
	 * Returns the service name corresponding to the throttler
	 */

	public String getService() {
		return service;
	}

	/**
	 * Returns the logtype corresponding to the  throttler
	 */

	public String getLogType() {
		return logtype;
	}

}
