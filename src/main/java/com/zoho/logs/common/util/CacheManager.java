/*
 * Builds Guava caches from one shared CacheBuilder and records each built cache in a static
 * registry, so getCacheStats can report hit, miss, load and eviction figures for them. The eager
 * factories get their builder from getCacheBuilder, which turns on stats recording. They then
 * apply size, concurrency, expiry or removal-listener settings and pass the cache to track under
 * the string form of a CacheName. Factories that take a CacheLoader hand all their arguments to
 * NonBlockingLoadingCache instead of building here. CacheName joins a class's simple name and
 * extra parts with '#', and getCacheStats splits that key back into CLASS_NAME and NAME.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.wrapper.KeyBase;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.google.common.base.Joiner;
import com.zoho.logs.shaded.com.google.common.cache.Cache;
import com.zoho.logs.shaded.com.google.common.cache.CacheBuilder;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.CacheStats;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.com.google.common.cache.RemovalListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager
{
	private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
	private static final String JOINER_STRING = "#";
	/**
	 * Registry from a CacheName string to the caches tracked under it; one name maps to several
	 * caches when factories are called repeatedly with equal names.
	 */
	private static Cache<String, List<Cache>> CACHES;
	private static boolean cacheManagerEnabled;
	static
	{
		cacheManagerEnabled = true;

		if (cacheManagerEnabled)
		{
			// softValues lets the garbage collector drop a name's whole list under memory
			// pressure, so a cache can vanish from the stats report while it is still in use.
			CACHES = CacheBuilder.newBuilder().softValues().build();
		}
		else
		{
			CACHES = null;
		}
	}

	/**
	 * Adds cache to the registry list for cacheName and does nothing when track is false. It is
	 * synchronized so that two callers with the same name cannot both see no entry and overwrite
	 * each other's new list.
	 */
	static synchronized void track(CacheName cacheName, Cache cache, boolean track)
	{
		try
		{
			if (!cacheManagerEnabled || !track)
			{
				return;
			}

			String name;
			// A null name is logged and filed under the empty key, which getCacheStats reports
			// with an empty CLASS_NAME and no NAME.
			if (cacheName == null)
			{
				LOGGER.log(Level.INFO, "Encountered null cache name for {0}.", cache);
				name = "";
			}
			else
			{
				name = cacheName.toString();
			}

			// The first cache for a name starts a new list; later ones are appended to the same
			// list object already stored in the registry.
			List<Cache> existingCaches = CACHES.getIfPresent(name);
			if (existingCaches == null)
			{
				List<Cache> singleElementList = CollectionUtil.singleElementList(cache);
				CACHES.put(name, singleElementList);
			}
			else
			{
				existingCaches.add(cache);
			}
		}
		catch (Exception e)
		{
			// Any failure while registering is logged and swallowed, so the factory still returns
			// the built cache even if it never appears in getCacheStats.
			LOGGER.log(Level.WARNING, "{0} exception during track operation for {1}", new Object[]{e, cacheName});
		}
	}

	/**
	 * Convenience wrapper; the string key is only built when toString is first called on the
	 * result.
	 */
	public static CacheName formName(Class<?> clazz, Object... names)
	{
		return new CacheName(clazz, names);
	}

	static CacheBuilder<Object, Object> getCacheBuilder()
	{
		CacheBuilder<Object, Object> newBuilder = CacheBuilder.newBuilder();
		if (cacheManagerEnabled)
		{
			// Without recordStats, Guava's stats() returns all-zero counters, so every figure in
			// cacheStatsToJsonObject would stay at zero.
			newBuilder = newBuilder.recordStats();
		}
		return newBuilder;
	}

	/**
	 * Sets no size or expiry limit, so entries stay until they are invalidated.
	 */
	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, int concurrencyLevel)
	{
		Cache<K, V> cache = getCacheBuilder().concurrencyLevel(concurrencyLevel).build();
		track(name, cache, true);
		return cache;
	}

	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel)
	{
		// maximumSize makes Guava evict entries as the count approaches maxCacheSize; those
		// evictions appear as EvictionCount in the stats report.
		Cache<K, V> cache = getCacheBuilder().maximumSize(maxCacheSize)
				.concurrencyLevel(concurrencyLevel).build();
		track(name, cache, true);
		return cache;
	}

	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel)
	{
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().maximumSize(maxCacheSize)
				.concurrencyLevel(concurrencyLevel).build();
		track(name, cache, true);
		return cache;
	}

	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, long expireDuration, TimeUnit timeUnit)
	{
		// expireAfterWrite drops each entry expireDuration after it was put or replaced, no matter
		// how often it is read.
		Cache<K, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).build();
		track(name, cache, true);
		return cache;
	}

	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, int concurrencyLevel,
			long expireDuration, TimeUnit timeUnit)
	{
		Cache<K, V> cache = getCacheBuilder().concurrencyLevel(concurrencyLevel)
				.expireAfterWrite(expireDuration, timeUnit).build();
		track(name, cache, true);
		return cache;
	}

	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long expireDuration, TimeUnit timeUnit)
	{
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).build();
		track(name, cache, true);
		return cache;
	}

	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long expireDuration, TimeUnit timeUnit,
	                                                         RemovalListener<K, V> removalListener)
	{
		// The listener is notified for each removed entry, including expired ones; Guava runs it
		// during cache maintenance, not at the exact moment of expiry.
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().expireAfterWrite(expireDuration, timeUnit)
				.removalListener(removalListener).build();
		track(name, cache, true);
		return cache;
	}

	/**
	 * Loader-backed variants hand their arguments straight to NonBlockingLoadingCache and do not
	 * call track here.
	 */
	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader);
	}

	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, boolean track)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, track);
	}

	// for keys which do not extend/implement KeyBase, but still can be cached.
	// keys must have proper implementations for hashCode() and equals() methods, as well as be immutable.
	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader)
	{
		// Same as the overload taking a track flag, with track set to true.
		return createCacheForSimpleKey(name, maxCacheSize, concurrencyLevel, loader, true);
	}

	// for keys which do not extend/implement KeyBase, but still can be cached.
	// keys must have proper implementations for hashCode() and equals() methods, as well as be immutable.
	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel, long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit,
						loader);
	}

	// for keys which do not extend/implement KeyBase, but still can be cached.
	// keys must have proper implementations for hashCode() and equals() methods, as well as be immutable.
	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, boolean track)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, track);
	}

	/**
	 * for keys which do not extend/implement KeyBase, but still can be cached.
	 * keys must have proper implementations for hashCode() and equals() methods, as well as be immutable.
	 */
	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName cacheName, int concurrencyLevel,
	                                                         int expireDuration, TimeUnit minutes)
	{
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().concurrencyLevel(concurrencyLevel)
				.expireAfterWrite(expireDuration, minutes).build();
		track(cacheName, cache, true);
		return cache;
	}

	/**
	 * for keys which do not extend/implement KeyBase, but still can be cached.
	 * keys must have proper implementations for hashCode() and equals() methods, as well as be immutable.
	 */
	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, int maxCacheSize,
	                                                                int concurrencyLevel, long expireDuration,
	                                                                TimeUnit unit, CacheLoader<? super K, V> loader,
	                                                                boolean track)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, unit, loader,
						track);
	}

	/**
	 * Names a cache by its owning class plus optional extra parts; its toString value is the
	 * registry key used by track and split again by getCacheStats.
	 */
	public static class CacheName
	{
		private static final Joiner JOINER = Joiner.on(JOINER_STRING);
		Class<?> clazz;
		Object[] names;
		/**
		 * Joined key, filled lazily by toString; clazz and names must not change after the first
		 * toString call, or the key goes stale.
		 */
		String name = null;

		public CacheName(Class<?> clazz, Object... names)
		{
			this.clazz = clazz;
			this.names = names;
		}

		private static String formName(Class<?> clazz, Object... names)
		{
			// Joins with '#' the simple class name followed by each element of names, in the order
			// Iterators.iterable yields them.
			return JOINER.join(Iterators.iterable(clazz.getSimpleName(), names));
		}

		@Override
		public String toString()
		{
			if (name == null)
			{
				name = formName(clazz, names);
			}
			return name;
		}
	}


	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, expireDuration, timeUnit, loader);
	}

	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit, loader);
	}

	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, listener);
	}

	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
	                                                                int concurrencyLevel,
	                                                                CacheLoader<? super K, V> loader,
	                                                                RemovalListener<? super K, V> listener)
	{
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, listener);
	}

	/**
	 * Flattens the registry into one JSON object per tracked cache, so a name holding two caches
	 * yields two objects with the same CLASS_NAME and NAME.
	 */
	public static JSONArray getCacheStats()
	{
		JSONArray containerJson = new JSONArray();
		for (Map.Entry<String, List<Cache>> e : CACHES.asMap().entrySet())
		{
			for (Cache<?, ?> cache : e.getValue())
			{
				JSONObject json = cacheStatsToJsonObject(cache);
				// A limit of 2 splits only at the first '#': a key 'Foo#a#3' gives CLASS_NAME
				// 'Foo' and NAME 'a#3', while a key 'Foo' with no extra parts gives no NAME.
				String classAndCacheName[] = e.getKey().split(JOINER_STRING, 2);
				json.put("CLASS_NAME", classAndCacheName[0]);
				if (classAndCacheName.length >= 2)
				{
					json.put("NAME", classAndCacheName[1]);
				}
				containerJson.put(json);
			}
		}
		return containerJson;
	}

	/**
	 * One entry, "CacheStats", listing what getCacheStats reports.
	 */
	public static ZLMap getCacheStatsZLMap()
	{
		return new ZLMap().put("CacheStats", new ZLList(getCacheStats().toList()));
	}

	/**
	 * Copies one cache's CacheStats snapshot into JSON. Rates and the average load penalty go
	 * through NumberUtil.getRoundedDecimal with 4 as its first argument, and counts are copied
	 * unchanged.
	 */
	private static JSONObject cacheStatsToJsonObject(Cache<?, ?> cache)
	{
		JSONObject json = new JSONObject();

		CacheStats stats = cache.stats();
		json.put("HitCount", stats.hitCount());
		// Guava reports hitRate as 1.0 and missRate as 0.0 for a cache that has had no requests
		// yet.
		json.put("HitRate", NumberUtil.getRoundedDecimal(4, stats.hitRate()));
		json.put("MissCount", stats.missCount());
		json.put("MissRate", NumberUtil.getRoundedDecimal(4, stats.missRate()));
		// size() is Guava's approximate entry count, read from the cache itself rather than from
		// the stats snapshot.
		json.put("Size", cache.size());
		json.put("IsLoadingCache", cache instanceof LoadingCache);

		json.put("EvictionCount", stats.evictionCount());
		json.put("LoadSuccessCount", stats.loadSuccessCount());
		json.put("LoadExceptionCount", stats.loadExceptionCount());
		json.put("LoadExceptionRate", NumberUtil.getRoundedDecimal(4, stats.loadExceptionRate()));
		// averageLoadPenalty and totalLoadTime are in nanoseconds, as Guava measures them.
		json.put("AverageLoadPenalty", NumberUtil.getRoundedDecimal(4, stats.averageLoadPenalty()));
		json.put("RequestCount", stats.requestCount());
		json.put("TotalLoadTime", stats.totalLoadTime());

		return json;
	}
}
