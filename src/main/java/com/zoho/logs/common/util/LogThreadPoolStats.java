/*
 * Keeps a process-wide registry of thread pools keyed by name. LogThreadPoolExecutor adds itself
 * from its constructor through the package-private addExecutor. Callers read the registry either
 * as a read-only map or as a JSON array of per-pool figures built by getStats.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class LogThreadPoolStats {

    /**
     * Registering a second pool under an existing name replaces the first one, which then drops
     * out of getStats. A null name or a null executor causes a NullPointerException.
     */
    private static final Map<String, ThreadPoolExecutor> POOL_NAME_VS_EXECUTORS = new ConcurrentHashMap<>();
    
    static void addExecutor(String poolName, ThreadPoolExecutor exe) {
        POOL_NAME_VS_EXECUTORS.put(poolName, exe);
    }

    public static Map<String, ThreadPoolExecutor> getPoolNameVsExecutors() {
        // Returns a read-only view rather than a copy, so pools registered later also appear in
        // it.
        return Collections.unmodifiableMap(POOL_NAME_VS_EXECUTORS);
    }

    /**
     * Builds one JSON object per registered pool. The order follows ConcurrentHashMap iteration, not
     * registration. Each figure is read separately, so the figures within one entry can come from
     * slightly different moments.
     */
    public static JSONArray getStats() {
        JSONArray containerJson = new JSONArray();
        for (Map.Entry<String, ThreadPoolExecutor> e : POOL_NAME_VS_EXECUTORS.entrySet()) {
            ThreadPoolExecutor executor = e.getValue();
            JSONObject json = new JSONObject();
            json.put("NAME", e.getKey());
            json.put("CORE_SIZE", executor.getCorePoolSize());
            // ThreadPoolExecutor reports this count only approximately.
            json.put("ACTIVE_POOL_SIZE", executor.getActiveCount());
            json.put("CURRENT_POOL_SIZE", executor.getPoolSize());
            json.put("LARGEST_POOL_SIZE", executor.getLargestPoolSize());
            json.put("MAX_POOL_SIZE", executor.getMaximumPoolSize());
            json.put("CURRENT_QUEUE_SIZE", executor.getQueue().size());
            // For a bounded queue the two queue figures add up to its capacity: an
            // ArrayBlockingQueue of 100 holding 30 tasks gives 30 and 70. Unbounded queues report
            // very large remaining capacities.
            json.put("REMAINING_QUEUE_SIZE", executor.getQueue().remainingCapacity());
            json.put("IS_SCHEDULED_THREADPOOL_EXECUTOR", (executor instanceof ScheduledThreadPoolExecutor));
            containerJson.put(json);
        }
        return containerJson;
    }
    
}
