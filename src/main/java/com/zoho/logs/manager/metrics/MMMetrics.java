/*
 * Counts metered events in a shared Caffeine loading cache, keyed by org, service, log type, type
 * and hour. markMeter creates a counter on first use and increments it. getCurrentMMStats turns
 * each key's string form into a JSON object carrying that counter's delta, and resetMMStats calls
 * commit on every counter. Errors in each step are logged and swallowed, so callers never see
 * them.
 */
package com.zoho.logs.manager.metrics;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.date.StartDateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMMetrics {
    /**
     * Holds at most 2000 keys, and an entry expires 90 minutes after it was loaded. Because inc
     * changes the counter object without writing to the cache, a busy hour's counter is still
     * dropped on that schedule.
     */
    private static LoadingCache<MMMetricsNameWrapper, LogCounter>        metricsCache = CacheFactory.newCache(new CacheName(MMMetrics.class, "MMMetricsCache")).maximumSize(2000).expireAfterWrite(90, TimeUnit.MINUTES).build(new MMMetricsCacheLoader());
    private static final Logger LOGGER = Logger.getLogger(MMMetrics.class.getName());

    private static class MMMetricsCacheLoader implements CacheLoader<MMMetricsNameWrapper, LogCounter> {
        @Override
        public LogCounter load(MMMetricsNameWrapper key) {
            return new LogCounter();
        }
    }

    public static void markMeter(String orgId, String service, String logType, int type, long timeInMillis) {
        try {
            // Timestamps that map to the same hour start share one key, so two events at different
            // minutes of one hour increment the same counter.
            MMMetricsNameWrapper key = new MMMetricsNameWrapper(orgId, service, logType, type, StartDateTimeUtil.getHourStartTimeInMillisUTC(timeInMillis));
            metricsCache.get(key).inc();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while updating agent metrics", e);
        }
    }

    public static JSONArray getCurrentMMStats(){
        ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap();
        Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
        JSONArray result = new JSONArray();
        while (itr.hasNext()){
            Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
            try {
                // The key's toString must be valid JSON; otherwise the exception is logged, that
                // entry is skipped and the loop goes on.
                JSONObject value = new JSONObject(entry.getKey().toString());
                long count = entry.getValue().getDelta();
                value.put("count", count);
                // Entries whose delta is zero or negative are left out, so an empty array means no
                // key has a positive delta.
                if(count > 0) {
                    result.put(value);
                }
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "Exception while getting agent metrics", e);
            }
        }
        return result;
    }

    public static void resetMMStats(){
        ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap();
        Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
            try {
                entry.getValue().commit();
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "Exception while resetting agent metrics", e);
            }
        }
    }
}
