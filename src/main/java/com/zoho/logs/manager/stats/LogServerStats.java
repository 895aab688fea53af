/*
 * These are static getters over one root LogWriterStats. Any stats object that has this root as an
 * ancestor adds each of its counts and durations here, so each value is a process-wide total.
 */
package com.zoho.logs.manager.stats;

/**
 * Totals of every writer registry of the process.
 */
public class LogServerStats {

	/**
	 * Its null parent makes this the end of the upward chain in LogWriterStats.
	 */
	private static final LogWriterStats TOTAL = new LogWriterStats(null);

	public static LogWriterStats getTotal() {
		return TOTAL;
	}

	public static long getQueueFullCount() {
		return TOTAL.getQueueFullCount();
	}

	public static long getReadLogCount() {
		return TOTAL.getReadLogCount();
	}

	public static long getWriterLogCount() {
		return TOTAL.getWriterLogCount();
	}

	public static long getSwapCount() {
		return TOTAL.getSwapCount();
	}

	public static TimeBucketStats getWriterTimeBucketStats() {
		return TOTAL.getWriterTimeBucketStats();
	}

	public static TimeBucketStats getReaderTimeBucketStats() {
		return TOTAL.getReaderTimeBucketStats();
	}
}
