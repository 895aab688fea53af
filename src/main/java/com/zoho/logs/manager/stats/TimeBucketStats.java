/*
 * Five atomic counters, one per bucket, are filled by add and read into a JSON object keyed by
 * bucket name.
 */
package com.zoho.logs.manager.stats;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts durations by their order of magnitude.
 */
public class TimeBucketStats {

	/**
	 * Each limit is the exclusive upper bound, in ms, of the bucket at the same index. The fifth
	 * name catches everything at or above the last limit.
	 */
	private static final long[] LIMITS = {1, 10, 100, 1000};
	private static final String[] NAMES = {"<1ms", "<10ms", "<100ms", "<1s", ">=1s"};
	private final AtomicLongArray counts = new AtomicLongArray(NAMES.length);

	public void add(long startTime, long endTime) {
		long duration = endTime - startTime;
		int bucket = 0;
		// The loop steps past every limit the duration reaches. For example, 250 passes 1, 10 and
		// 100, stops at 1000, and lands in bucket 3 ("<1s"). Zero or negative durations stay in
		// bucket 0, and 1000 or more ends in bucket 4.
		while (bucket < LIMITS.length && duration >= LIMITS[bucket]) {
			bucket++;
		}
		counts.incrementAndGet(bucket);
	}

	/**
	 * The counts are read one at a time, so concurrent adds can make the snapshot slightly
	 * inconsistent across buckets.
	 */
	public JSONObject getTimeBucketStats() {
		JSONObject buckets = new JSONObject();
		for (int i = 0; i < NAMES.length; i++) {
			buckets.put(NAMES[i], counts.get(i));
		}
		return buckets;
	}
}
