/*
 * Each increment updates this object's atomic counter and then calls the same method on the
 * parent. One event therefore climbs the whole chain until it reaches an object with a null
 * parent. Concurrent increments are not lost. Read and write counts also carry their duration into
 * the time buckets at every level; swap and queue-full counts carry none.
 */
package com.zoho.logs.manager.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a writer registry; each count is added to the parent's too (registry, LogManager,
 * process).
 */
public class LogWriterStats {

	/**
	 * Null marks the root, where propagation stops.
	 */
	private final LogWriterStats parent;
	private final AtomicLong queueFullCount = new AtomicLong();
	private final AtomicLong swapCount = new AtomicLong();
	private final AtomicLong readLogCount = new AtomicLong();
	private final AtomicLong writerLogCount = new AtomicLong();
	private final TimeBucketStats writerTimeBucketStats = new TimeBucketStats();
	private final TimeBucketStats readerTimeBucketStats = new TimeBucketStats();

	public LogWriterStats(LogWriterStats parent) {
		this.parent = parent;
	}

	/**
	 * Durations are endTime - startTime in the milliseconds that TimeBucketStats names. For
	 * example, start 1000 and end 1004 gives 4, which lands in "<10ms" at this level and at every
	 * ancestor.
	 */
	public void incrementWriterLogCount(long startTime, long endTime) {
		writerLogCount.incrementAndGet();
		writerTimeBucketStats.add(startTime, endTime);
		if (parent != null) {
			parent.incrementWriterLogCount(startTime, endTime);
		}
	}

	public void incrementReadLogCount(long startTime, long endTime) {
		readLogCount.incrementAndGet();
		readerTimeBucketStats.add(startTime, endTime);
		if (parent != null) {
			parent.incrementReadLogCount(startTime, endTime);
		}
	}

	public void incrementQueueFullCount() {
		queueFullCount.incrementAndGet();
		if (parent != null) {
			parent.incrementQueueFullCount();
		}
	}

	public void incrementSwapCount() {
		swapCount.incrementAndGet();
		if (parent != null) {
			parent.incrementSwapCount();
		}
	}

	public long getQueueFullCount() {
		return queueFullCount.get();
	}

	public long getSwapCount() {
		return swapCount.get();
	}

	public long getReadLogCount() {
		return readLogCount.get();
	}

	public long getWriterLogCount() {
		return writerLogCount.get();
	}

	/**
	 * The live bucket object is returned, so later adds show through it.
	 */
	public TimeBucketStats getWriterTimeBucketStats() {
		return writerTimeBucketStats;
	}

	public TimeBucketStats getReaderTimeBucketStats() {
		return readerTimeBucketStats;
	}
}
