/*
 * Turns the statistics of every registered cache into a JSON array with one object per cache. Each
 * object holds raw counts with human-readable forms, rates rounded to four decimals, estimated
 * size, whether the cache is a loading cache, and its maximum size. The registry key is split at
 * its first "#" into CLASS_NAME and NAME.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.date.DurationUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Policy;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheStatisticsExporter {

	/**
	 * These are the JSON key names used in each per-cache object.
	 */
	private static final class CacheStatsParams {
		
		private static final String MAXIMUM_CACHE_SIZE = "MaximumCacheSize";
		private static final String TOTAL_LOAD_TIME_READABLE = "TotalLoadTime_Readable";
		private static final String TOTAL_LOAD_TIME = "TotalLoadTime";
		private static final String REQUEST_COUNT_READABLE = "RequestCount_Readable";
		private static final String REQUEST_COUNT = "RequestCount";
		private static final String AVERAGE_LOAD_PENALTY_READABLE = "AverageLoadPenalty_Readable";
		private static final String AVERAGE_LOAD_PENALTY = "AverageLoadPenalty";
		private static final String LOAD_EXCEPTION_RATE = "LoadExceptionRate";
		private static final String LOAD_EXCEPTION_COUNT_READABLE = "LoadExceptionCount_Readable";
		private static final String LOAD_EXCEPTION_COUNT = "LoadExceptionCount";
		private static final String LOAD_SUCCESS_COUNT_READABLE = "LoadSuccessCount_Readable";
		private static final String LOAD_SUCCESS_COUNT = "LoadSuccessCount";
		private static final String EVICTION_COUNT_READABLE = "EvictionCount_Readable";
		private static final String EVICTION_COUNT = "EvictionCount";
		private static final String IS_LOADING_CACHE = "IsLoadingCache";
		private static final String SIZE = "Size";
		private static final String MISS_RATE = "MissRate";
		private static final String MISS_COUNT_READABLE = "MissCount_Readable";
		private static final String MISS_COUNT = "MissCount";
		private static final String HIT_RATE = "HitRate";
		private static final String HIT_COUNT_READABLE = "HitCount_Readable";
		private static final String HIT_COUNT = "HitCount";
		
	}
	
	
	private CacheStatisticsExporter() {
		throw new UnsupportedOperationException("Utility class and cannot be instantiated");
	}

	public static JSONArray getCacheStats() {
		JSONArray containerJson = new JSONArray();
		// Iterates the registry's live map, so caches registered during the export may or may not
		// appear.
		for (Map.Entry<String, List<Cache<?, ?>>> e : CacheRegistry.CACHES.asMap().entrySet()) {
			for (Cache<?, ?> cache : e.getValue()) {
				JSONObject json = cacheStatsToJsonObject(cache);
				// A limit of 2 splits only at the first "#": "Foo#a#b" gives CLASS_NAME "Foo" and
				// NAME "a#b", while a bare "Foo" gets no NAME.
				String[] classAndCacheName = e.getKey().split(CacheName.getJoinerString(), 2);
				json.put("CLASS_NAME", classAndCacheName[0]);
				if (classAndCacheName.length >= 2) {
					json.put("NAME", classAndCacheName[1]);
				}
				containerJson.put(json);
			}
		}
		return containerJson;
	}

	public static Set<Map.Entry<String, List<Cache<?, ?>>>> getCaffeineCacheStats() {
		return CacheRegistry.getRegisteredCaches();
	}

	private static JSONObject cacheStatsToJsonObject(Cache<?, ?> cache) {
		JSONObject json = new JSONObject();
		// CacheStats is a snapshot, so the counts below are mutually consistent; size and policy
		// are read separately afterwards.
		CacheStats stats = cache.stats();
		long hitCount = stats.hitCount();
		long missCount = stats.missCount();
		long evictionCount = stats.evictionCount();
		long loadSuccessCount = stats.loadSuccessCount();
		long loadExceptionCount = stats.loadFailureCount();
		// Caffeine computes requestCount as hitCount + missCount.
		long requestCount = stats.requestCount();
		// This is the average in nanoseconds: total load time divided by the number of successful
		// plus failed loads, and 0 when there were no loads.
		double averageLoadPenalty = NumberUtil.getRoundedDecimal(4, stats.averageLoadPenalty());
		// Caffeine measures total load time in nanoseconds; it is held as a double and cast back
		// to long for the readable form.
		double totalLoadTime = stats.totalLoadTime();

		json.put(CacheStatsParams.HIT_COUNT, hitCount);
		json.put(CacheStatsParams.HIT_COUNT_READABLE, StringUtil.humanReadableNumber(hitCount));
		json.put(CacheStatsParams.HIT_RATE, NumberUtil.getRoundedDecimal(4, stats.hitRate()));
		
		json.put(CacheStatsParams.MISS_COUNT, missCount);
		json.put(CacheStatsParams.MISS_COUNT_READABLE, StringUtil.humanReadableNumber(missCount));
		json.put(CacheStatsParams.MISS_RATE, NumberUtil.getRoundedDecimal(4, stats.missRate()));
		
		json.put(CacheStatsParams.SIZE, cache.estimatedSize());
		// Caches built with a CacheLoader are LoadingCache instances, so this is true for them and
		// false for caches built by the no-argument build().
		json.put(CacheStatsParams.IS_LOADING_CACHE, cache instanceof LoadingCache);
		
		json.put(CacheStatsParams.EVICTION_COUNT, evictionCount);
		json.put(CacheStatsParams.EVICTION_COUNT_READABLE, StringUtil.humanReadableNumber(evictionCount));
		
		json.put(CacheStatsParams.LOAD_SUCCESS_COUNT, loadSuccessCount);
		json.put(CacheStatsParams.LOAD_SUCCESS_COUNT_READABLE, StringUtil.humanReadableNumber(loadSuccessCount));
		
		json.put(CacheStatsParams.LOAD_EXCEPTION_COUNT, loadExceptionCount);
		json.put(CacheStatsParams.LOAD_EXCEPTION_COUNT_READABLE, StringUtil.humanReadableNumber(loadExceptionCount));
		json.put(CacheStatsParams.LOAD_EXCEPTION_RATE, NumberUtil.getRoundedDecimal(4, stats.loadFailureRate()));
		
		json.put(CacheStatsParams.AVERAGE_LOAD_PENALTY, NumberUtil.getRoundedDecimal(4, averageLoadPenalty));
		// The cast drops the fraction, so for example 1234.5678 ns is formatted as 1234 ns.
		json.put(CacheStatsParams.AVERAGE_LOAD_PENALTY_READABLE, DurationUtil.humanReadableFromNanos((long) NumberUtil.getRoundedDecimal(4, averageLoadPenalty)));
		
		json.put(CacheStatsParams.REQUEST_COUNT, requestCount);
		json.put(CacheStatsParams.REQUEST_COUNT_READABLE, StringUtil.humanReadableNumber(requestCount));
		
		json.put(CacheStatsParams.TOTAL_LOAD_TIME, totalLoadTime);
		json.put(CacheStatsParams.TOTAL_LOAD_TIME_READABLE, DurationUtil.humanReadableFromNanos((long) totalLoadTime));
		
		// eviction() is empty when no maximumSize was configured, so -1 marks an unbounded cache.
		// The (Object) cast selects the generic put overload for the boxed Long.
		json.put(CacheStatsParams.MAXIMUM_CACHE_SIZE, (Object) cache.policy().eviction().map(Policy.Eviction::getMaximum).orElse(-1L));
		return json;
	}

	
}
