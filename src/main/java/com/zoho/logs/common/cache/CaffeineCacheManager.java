/*
 * Builds String-keyed Caffeine caches through CacheFactory, bounded either by entry count or by
 * time since write, optionally with a loader. It also exposes the statistics of registered caches
 * as a ZLMap.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * Shortcuts over CacheFactory for caches keyed by String; every cache is registered under its name
 * and reported by CacheStatisticsExporter.
 */
public class CaffeineCacheManager {

	/**
	 * Not instantiable, since every member is reached statically.
	 */
	private CaffeineCacheManager() {
	}

	/**
	 * Adds nothing to the package-level CacheName; it only gives the factory methods below a
	 * parameter type under this class.
	 */
	public static class CacheName extends com.zoho.logs.common.cache.CacheName {
		public CacheName(Class<?> clazz, String... names) {
			super(clazz, names);
		}
	}

	public static <V> Cache<String, V> createCacheForStringKey(CacheName name, int maxSize) {
		return CacheFactory.<String, V>newCache(name).maximumSize(maxSize).build();
	}

	/**
	 * Entries expire the given time after they are written, and no size bound is set here.
	 */
	public static <V> Cache<String, V> createCacheForStringKey(CacheName name, long expireAfterWrite, TimeUnit unit) {
		return CacheFactory.<String, V>newCache(name).expireAfterWrite(expireAfterWrite, unit).build();
	}

	/**
	 * Returns a LoadingCache whose get fills a missing key through loader, bounded to maxSize
	 * entries.
	 */
	public static <V> LoadingCache<String, V> createCacheForStringKey(CacheName name, int maxSize, CacheLoader<String, V> loader) {
		return CacheFactory.<String, V>newCache(name).maximumSize(maxSize).build(loader);
	}

	/**
	 * One entry, "CacheStats", listing the statistics of every registered cache.
	 */
	public static ZLMap getCacheStatsAsZLMap() {
		return new ZLMap().put("CacheStats", new ZLList(CacheStatisticsExporter.getCacheStats().toList()));
	}
}
