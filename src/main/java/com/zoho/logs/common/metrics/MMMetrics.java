/*
 * Counts events in a static loading cache keyed by org, service, log type, metric type and hour.
 * markMeter increments the counter for a key. getCurrentMMStats turns each counter with a positive
 * getDelta into a JSON object. resetMMStats calls commit on every counter. Each method catches and
 * logs its own exceptions, so callers never see a failure.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mutable metric based metrics
 *
 */
public class MMMetrics {

    /**
     * On a miss, the loader creates a new LogCounter. The first markMeter for a new key therefore
     * increments a fresh counter instead of failing.
     */
    private static LoadingCache<MMMetricsNameWrapper, LogCounter> metricsCache = CacheManager.createCache(new CacheManager.CacheName(MMMetrics.class, "MMMetricsCache")
        , 2000L, 90L, TimeUnit.MINUTES, new MMMetricsCacheLoader());

    private static class MMMetricsCacheLoader extends CacheLoader<MMMetricsNameWrapper, LogCounter> { // No I18N

        @Override
        public LogCounter load(MMMetricsNameWrapper key) {
            return new LogCounter();
        }

    }

    private static final Logger LOGGER = Logger.getLogger(MMMetrics.class.getName());

    /**
     * Updates metrics
     * @param orgId organization id
     * @param service service name
     * @param logType log type
     * @param type metric
     * @param timeInMillis time in millis
     */
    public static void markMeter(String orgId, String service, String logType, int type, long timeInMillis) {
        try {
            // timeInMillis goes through getHourStartTimeInMillisUTC before it joins the key. Two
            // times that map to the same value, with the same other fields, share one counter.
            MMMetricsNameWrapper key = new MMMetricsNameWrapper(orgId, service, logType, type, StartEndTime.getHourStartTimeInMillisUTC(timeInMillis));
            metricsCache.get(key).inc();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating agent metrics", e);
        }
    }

    /**
     * Returns MMMetrics
     * @return  MMMetrics
     */
    public static JSONArray getCurrentMMStats() {
        ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap();
        Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
        JSONArray result = new JSONArray();
        while(itr.hasNext()) {
            Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
            try {
                // The key's toString writes JSON text, which is parsed back into an object before
                // "count" is added. An entry whose text does not parse is logged and skipped.
                JSONObject value = new JSONObject(entry.getKey().toString());
                long count = entry.getValue().getDelta();
                value.put("count", count);
                // Entries with a zero or negative count are left out, so an idle key adds nothing
                // to the array.
                if(count > 0) {
                    result.put(value);
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting agent metrics", e);
            }
        }
        return result;
    }

    /**
     * Resets MM Stats
     */
    public static void resetMMStats() {
        ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap();
        Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
            try {
                // Each entry is committed in its own try block, so one failure does not stop the
                // others from being reset.
                entry.getValue().commit();
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while resetting agent metrics", e);
            }
        }
    }
}
