/*
 * Keeps a process-wide map from cache-name string to the list of caches registered under that
 * name, so several caches can share one name. CacheFactory adds entries through track, and
 * CacheStatisticsExporter reads the map.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheRegistry {
	/**
	 * This bounds distinct names, not total caches: once the map exceeds 200 names, Caffeine may
	 * evict a name together with its whole list.
	 */
	private static final int MAX_CACHE_COUNT = 200;
	
	/**
	 * The static initializer reads this to decide whether CACHES is created. track and
	 * CacheFactory read it on each call.
	 */
	static boolean cacheManagerEnabled = true;
	static Cache<String, List<Cache<?, ?>>> CACHES;

	static {
		if (cacheManagerEnabled) {
			CACHES = Caffeine.newBuilder().maximumSize(MAX_CACHE_COUNT).build();
		} else {
			CACHES = null;
		}
	}

	private CacheRegistry() {
		throw new UnsupportedOperationException("Utility class and cannot be instantiated");
	}

	public static boolean isCacheManagerEnabled() {
		return cacheManagerEnabled;
	}
	
	static void track(CacheName cacheName, Cache<?, ?> cache) {
		Objects.requireNonNull(cacheName, "Cache Name must not be null");
		track(cacheName.toString(), cache);
	}

	private static void track(String name, Cache<?, ?> cache) {
		if (!cacheManagerEnabled) {
			return;
		}
		// compute runs atomically per key, so concurrent registrations under one name do not drop
		// a cache.
		CACHES.asMap().compute(name, (k, v) -> {
			if (v == null) {
				// The singleton list is immutable, so it is copied into a CopyOnWriteArrayList.
				// That list accepts later additions and lets readers iterate while caches are
				// being added.
				return new CopyOnWriteArrayList<>(Collections.singletonList(cache));
			}
			v.add(cache);
			return v;
		});
	}

	/**
	 * Returns the map's live entry view rather than a snapshot.
	 */
	public static Set<Map.Entry<String, List<Cache<?, ?>>>> getRegisteredCaches() {
		return CACHES.asMap().entrySet();
	}
	

}
