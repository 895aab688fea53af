/*
 * Builds Guava caches through a set of factory methods and, while the manager is enabled, keeps a
 * registry of them by name so their statistics can be reported as JSON. Each plain factory
 * configures the builder from getCacheBuilder, builds it and hands the cache to track under the
 * string form of its CacheName. Loading variants delegate to NonBlockingLoadingCache instead. The
 * registry maps one name to a list of caches, and getCacheStats walks it, splitting each name at
 * the first "#" into class and cache parts.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CollectionUtil;
import com.zoho.logs.common.util.Iterators;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.wrapper.KeyBase;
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

public class CacheManager {
	private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());

	/*Separates the class name from the cache name parts*/
	private static final String JOINER_STRING = "#";
	/**
	 * Values are soft, so the garbage collector may clear a name's list under memory pressure; a
	 * later track for that name then starts a new list and the earlier caches no longer appear in
	 * the stats.
	 */
	private static Cache<String, List<Cache>> CACHES;
	/**
	 * When false, the static block leaves CACHES null, track returns at once and getCacheBuilder
	 * skips recordStats.
	 */
	private static boolean cacheManagerEnabled = true;

	static {
		if(cacheManagerEnabled)
		{
			CACHES = CacheBuilder.newBuilder().softValues().build();
		}
		else
		{
			CACHES = null;
		}
	}

	/**
	 * Adds the cache to the list kept for its name, creating a one-element list the first time a
	 * name is seen. Being synchronized keeps the getIfPresent-then-put sequence from racing with
	 * another track or with getCacheStats. Any exception, including one thrown while building the
	 * name string, is logged at WARNING and swallowed, so the caller still gets its cache, just
	 * unregistered.
	 */
	static synchronized void track(CacheName cacheName, Cache cache, boolean track) {
		try {
			if (!cacheManagerEnabled || !track) {
				return;
			}
			
			String name;
			// All unnamed caches share the empty key; in getCacheStats, splitting "" gives one
			// element, so they report CLASS_NAME "" and no NAME.
			if(cacheName == null) {
				LOGGER.log(Level.INFO, "Encountered null cache name for {0}.", cache);
				name = "";
			}
			else {
				name = cacheName.toString();
			}
			
			List<Cache> existingCaches = CACHES.getIfPresent(name);
			if(existingCaches == null) {
				List<Cache> singleElementList = CollectionUtil.singleElementList(cache);
				CACHES.put(name, singleElementList);
			}
			else
			{
				existingCaches.add(cache);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "{0} exception during track operation for {1}", new Object[]{e, cacheName});
		}
	}

	public static CacheName formName(Class<?> clazz, Object... names) {
		return new CacheName(clazz, names);
	}

	/**
	 * Returns a {@link CacheBuilder} instance depending upon whether the cache manager is enabled.
	 * If enabled then it returns a {@link CacheBuilder} with
	 * {@link CacheBuilder#recordStats()} added, else a normal {@link CacheBuilder} instance.
	 */
	static CacheBuilder<Object, Object> getCacheBuilder() {
		// Without recordStats, Guava keeps every CacheStats counter at zero, so the JSON from
		// getCacheStats would show no hits, misses or loads.
		CacheBuilder<Object, Object> newBuilder = CacheBuilder.newBuilder();
		if (cacheManagerEnabled) {
			newBuilder = newBuilder.recordStats();
		}
		return newBuilder;
	}

	/**
	 * Holds a class and name parts and turns them into the registry key, the class's simple name
	 * followed by the parts, joined with "#". For class Foo with one part "x", the key is "Foo#x",
	 * which getCacheStats reports as CLASS_NAME Foo and NAME x.
	 */
	public static class CacheName {
		private static final Joiner JOINER = Joiner.on(JOINER_STRING);
		/**
		 * The names array is kept by reference, and name stays null until the first toString, so
		 * changing the array before then changes the key.
		 */
		Class<?> clazz; Object[] names; String name = null;
		
		public CacheName(Class<?> clazz, Object... names) {
			this.clazz = clazz;
			this.names = names;
		}

		private static String formName(Class<?> clazz, Object... names) {
			return JOINER.join(Iterators.iterable(clazz.getSimpleName(), names));
		}
		
		public String toString() {
			// Built once and reused, so repeated track and stats calls do not rejoin the parts.
			if(name == null) {
				name = formName(clazz, names);
			}
			return name;
		}
	}

	/**
	 * Only the concurrency level is set, so entries are neither size- nor time-bounded and stay
	 * until removed. The cast is needed because the builder is typed Object, Object; the KeyBase
	 * bound is what separates these createCache variants from createCacheForSimpleKey.
	 */
	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, int concurrencyLevel) {
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().concurrencyLevel(concurrencyLevel).build();
		track(name, cache, true);
		return cache;
	}

	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel) {
		// maximumSize lets Guava evict entries as the count approaches maxCacheSize.
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel).build();
		track(name, cache, true);
		return cache;
	}

	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel) {
		Cache<K, V> cache = (Cache<K, V>)getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel).build();
		track(name, cache, true);
		return cache;
	}

	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, long expireDuration,
			TimeUnit timeUnit) {
		// expireAfterWrite drops an entry once the duration has passed since it was last written,
		// whether or not it was read.
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).build();
		track(name, cache, true);
		return cache;
	}

	public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, int concurrencyLevel,
			long expireDuration, TimeUnit timeUnit) {
		Cache<K, V> cache = (Cache<K, V>) getCacheBuilder().concurrencyLevel(concurrencyLevel)
				.expireAfterWrite(expireDuration, timeUnit).build();
		track(name, cache, true);
		return cache;
	}
	
	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long expireDuration, TimeUnit timeUnit) {
		Cache<K, V> cache = (Cache<K, V>)getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).build();
		track(name, cache, true);
		return cache;
	}
	
	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long expireDuration, TimeUnit timeUnit, RemovalListener<K, V> removalListener) {
		// The listener is called when entries expire or are removed.
		Cache<K, V> cache = (Cache<K, V>)getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).removalListener(removalListener).build();
		track(name, cache, true);
		return cache;
	}

	/**
	 * Loading caches are built by NonBlockingLoadingCache, which receives the name and, in some
	 * variants, the track flag.
	 */
	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader);
	}

	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, boolean track) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, track);
	}

	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader) {
		// Registration defaults to on here.
		return createCacheForSimpleKey(name, maxCacheSize, concurrencyLevel, loader, true);
	}
	
	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel,long expireDuration,TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit, loader);
	}

	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, boolean track) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, track);
	}

	/**
	 * Despite the parameter name, any TimeUnit is honoured.
	 */
	public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName cacheName, int concurrencyLevel, int expireDuration, TimeUnit minutes) {
		Cache<K, V> cache = (Cache<K, V>)getCacheBuilder().concurrencyLevel(concurrencyLevel).expireAfterWrite(expireDuration, minutes).build();
		track(cacheName, cache, true);
		return cache;
	}

	public static <K,V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, int maxCacheSize, int concurrencyLevel, long expireDuration, TimeUnit unit, CacheLoader<? super K, V> loader, boolean track) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel,expireDuration, unit, loader, track);
	}
	
	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, expireDuration, timeUnit, loader);
	}

	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit, loader);
	}
	
	public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, listener);
	}

	public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize,
			int concurrencyLevel, CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener) {
		return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, listener);
	}
	
	/**
	 * Emits one JSON object per cache, so a name holding several caches yields several objects
	 * with the same CLASS_NAME and NAME. The split limit of 2 keeps any further "#" inside NAME:
	 * "Foo#a#b" gives CLASS_NAME "Foo" and NAME "a#b". Being synchronized with track keeps a list
	 * from being appended while it is iterated.
	 */
	public static synchronized JSONArray getCacheStats() {
		JSONArray containerJson = new JSONArray();
		for(Map.Entry<String, List<Cache>> e : CACHES.asMap().entrySet()) {
			for(Cache<?,?> cache : e.getValue()) {
				JSONObject json = cacheStatsToJsonObject(cache);
				String[] classAndCacheName = e.getKey().split(JOINER_STRING, 2);
				json.put("CLASS_NAME", classAndCacheName[0]);
				if(classAndCacheName.length >= 2) {
					json.put("NAME", classAndCacheName[1]);
				}
				containerJson.put(json);
			}
		}
		return containerJson;
	}

	/**
	 * Copies one cache's CacheStats plus its current size. The rates and AverageLoadPenalty go
	 * through NumberUtil.getRoundedDecimal with 4. In Guava, hitRate is 1.0 and missRate 0.0 when
	 * there have been no requests, while AverageLoadPenalty and TotalLoadTime are in nanoseconds.
	 */
	private static JSONObject cacheStatsToJsonObject(Cache<?,?> cache) {
		JSONObject json = new JSONObject();
		CacheStats stats = cache.stats();
		json.put("HitCount", stats.hitCount());
		json.put("HitRate", NumberUtil.getRoundedDecimal(4, stats.hitRate()));
		json.put("MissCount", stats.missCount());
		json.put("MissRate", NumberUtil.getRoundedDecimal(4, stats.missRate()));
		json.put("Size", cache.size());
		json.put("IsLoadingCache",(cache instanceof LoadingCache));
		json.put("EvictionCount", stats.evictionCount());
		json.put("LoadSuccessCount", stats.loadSuccessCount());
		json.put("LoadExceptionCount", stats.loadExceptionCount());
		json.put("LoadExceptionRate", NumberUtil.getRoundedDecimal(4, stats.loadExceptionRate()));
		json.put("AverageLoadPenalty", NumberUtil.getRoundedDecimal(4, stats.averageLoadPenalty()));
		json.put("RequestCount", stats.requestCount());
		json.put("TotalLoadTime", stats.totalLoadTime());
		return json;
	}
}
