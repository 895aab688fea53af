package com.zoho.logs.manager.stats;

import com.zoho.logs.common.date.DateTimeUtil;

/**
 * Timing of the passes of one writer executor.
 */
public class WriterExecutorStats {

	private long totalTime;
	private long count;
	private long minTime = Long.MAX_VALUE;
	private long maxTime;
	private long lastRunTime;
	private long lastWriteSuccessTime;
	private long sleepCount;
	private final TimeBucketStats writeTimeBucketStats = new TimeBucketStats();

	/**
	 * Takes the time since the previous pass; the first pass, which has none, gives a negative
	 * value and is not counted.
	 */
	public void updateLoopExecutionTimeStats(long timeTaken) {
		lastRunTime = DateTimeUtil.getCurrentTimeMillis();
		if (timeTaken < 0) {
			return;
		}
		count++;
		totalTime += timeTaken;
		minTime = Math.min(minTime, timeTaken);
		maxTime = Math.max(maxTime, timeTaken);
		writeTimeBucketStats.add(0, timeTaken);
	}

	public void incrementSleepCount() {
		sleepCount++;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public long getCount() {
		return count;
	}

	public long getMinTime() {
		return count == 0 ? 0 : minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public long getLastRunTime() {
		return lastRunTime;
	}

	public long getLastWriteSuccessTime() {
		return lastWriteSuccessTime;
	}

	public long getSleepCount() {
		return sleepCount;
	}

	public TimeBucketStats getWriteTimeBucketStats() {
		return writeTimeBucketStats;
	}
}
