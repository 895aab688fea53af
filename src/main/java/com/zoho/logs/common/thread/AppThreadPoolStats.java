/*
 * Keeps a concurrent map from pool name to executor; AppThreadPoolExecutor's constructor registers
 * itself here. getStats and getExecutorStatsZLMap read the same live figures from each registered
 * executor. The first returns an array of objects with a NAME field. The second returns one map
 * keyed by pool name.
 */
package com.zoho.logs.common.thread;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Collect metrics for all Threadpool executors
 *
 */
public class AppThreadPoolStats {

	/**
	 * Map to store poolName vs Executors
	 */
	private static final Map<String, ThreadPoolExecutor> POOL_NAME_VS_EXECUTORS = new ConcurrentHashMap<>();

	/**
	 * Add executor with poolname
	 *
	 * @param poolName poolname
	 * @param exe executor
	 */
	public static void addExecutor(String poolName, ThreadPoolExecutor exe) {
		// Registering a name again replaces the earlier executor. ConcurrentHashMap throws
		// NullPointerException for a null name or executor.
		POOL_NAME_VS_EXECUTORS.put(poolName, exe);
	}

	/**
	 * Returns all executors
	 * @return executors
	 */
	public static Map<String, ThreadPoolExecutor> getPoolNameVsExecutors() {
		// This is a read-only view, not a copy, so executors added later show up through it.
		return Collections.unmodifiableMap(POOL_NAME_VS_EXECUTORS);
	}

	/**
	 * Get stats of thread pools
	 * @return stats of thread pools
	 */
	public static JSONArray getStats() {
		JSONArray containerJson = new JSONArray();
		// The order of pools follows the map's iteration order, which is unspecified.
		for (Map.Entry<String, ThreadPoolExecutor> e : POOL_NAME_VS_EXECUTORS.entrySet()) {
			ThreadPoolExecutor executor = e.getValue();
			JSONObject json = new JSONObject();
			json.put("NAME", e.getKey());
			// Each figure is read separately rather than as one snapshot, so the values of a
			// running pool may not match each other exactly.
			json.put("CORE_SIZE", executor.getCorePoolSize());
			json.put("ACTIVE_POOL_SIZE", executor.getActiveCount());
			json.put("CURRENT_POOL_SIZE", executor.getPoolSize());
			json.put("LARGEST_POOL_SIZE", executor.getLargestPoolSize());
			json.put("MAX_POOL_SIZE", executor.getMaximumPoolSize());
			json.put("CURRENT_QUEUE_SIZE", executor.getQueue().size());
			// For a bounded queue of 100 holding 30 tasks, this is 70.
			json.put("REMAINING_QUEUE_SIZE", executor.getQueue().remainingCapacity());
			json.put("IS_SCHEDULED_THREADPOOL_EXECUTOR", executor instanceof ScheduledThreadPoolExecutor);
			containerJson.put(json);
		}
		return containerJson;
	}

	/**
	 * The same figures as getStats, one map per pool under its name.
	 */
	public static ZLMap getExecutorStatsZLMap() {
		ZLMap stats = new ZLMap();
		for (Map.Entry<String, ThreadPoolExecutor> e : POOL_NAME_VS_EXECUTORS.entrySet()) {
			ThreadPoolExecutor executor = e.getValue();
			stats.put(e.getKey(), new ZLMap().put("CORE_SIZE", executor.getCorePoolSize())
					.put("ACTIVE_POOL_SIZE", executor.getActiveCount())
					.put("CURRENT_POOL_SIZE", executor.getPoolSize())
					.put("LARGEST_POOL_SIZE", executor.getLargestPoolSize())
					.put("MAX_POOL_SIZE", executor.getMaximumPoolSize())
					.put("CURRENT_QUEUE_SIZE", executor.getQueue().size())
					.put("REMAINING_QUEUE_SIZE", executor.getQueue().remainingCapacity())
					.put("IS_SCHEDULED_THREADPOOL_EXECUTOR", executor instanceof ScheduledThreadPoolExecutor));
		}
		return stats;
	}
}
