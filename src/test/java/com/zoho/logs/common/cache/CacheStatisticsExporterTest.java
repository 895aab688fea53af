/*
 * Checks that caches built through CacheFactory appear in CacheStatisticsExporter's report with
 * their hit, miss, load and size figures.
 */
package com.zoho.logs.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import org.junit.jupiter.api.Test;

class CacheStatisticsExporterTest {

	/**
	 * Picks the report entry whose CLASS_NAME is this test's simple name and whose NAME is the
	 * given one, or null when none matches.
	 */
	private static JSONObject statsOf(String name) {
		JSONArray stats = CacheStatisticsExporter.getCacheStats();
		for (int i = 0; i < stats.length(); i++) {
			JSONObject json = stats.getJSONObject(i);
			if ("CacheStatisticsExporterTest".equals(json.getString("CLASS_NAME")) && name.equals(json.optString("NAME"))) {
				return json;
			}
		}
		return null;
	}

	@Test
	void namedCachesAreReportedWithTheirStatistics() {
		LoadingCache<String, Integer> lengths = CacheFactory.newCache(CacheFactory.formName(CacheStatisticsExporterTest.class, "lengths"))
				.maximumSize(5).build(String::length);
		Cache<String, String> plain = CacheFactory.newCache(CacheFactory.formName(CacheStatisticsExporterTest.class, "plain", "cache"))
				.expireAfterWrite(1, java.util.concurrent.TimeUnit.MINUTES).build();
		// The first get of "abc" misses and loads, the second hits, and "de" misses and loads: one
		// hit, two misses, two loads.
		lengths.get("abc");
		lengths.get("abc");
		lengths.get("de");
		plain.put("k", "v");

		JSONObject loading = statsOf("lengths");
		assertNotNull(loading);
		assertEquals(1, loading.getLong("HitCount"));
		assertEquals(2, loading.getLong("MissCount"));
		assertEquals(2, loading.getLong("LoadSuccessCount"));
		assertEquals(5, loading.getLong("MaximumCacheSize"));
		assertEquals(true, loading.getBoolean("IsLoadingCache"));
		// The two name parts are expected joined by '#'.
		JSONObject other = statsOf("plain#cache");
		assertNotNull(other);
		// -1 is expected when no maximum size was set.
		assertEquals(-1, other.getLong("MaximumCacheSize"));
		assertEquals(false, other.getBoolean("IsLoadingCache"));
	}
}
