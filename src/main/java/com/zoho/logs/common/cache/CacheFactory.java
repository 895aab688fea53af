/*
 * Builds Caffeine caches through a fluent builder that collects optional size, expiry, scheduler
 * and removal-listener settings and applies only the ones that were set. getCacheBuilder turns on
 * statistics recording when the registry is enabled, and each build registers the new cache with
 * CacheRegistry under its CacheName so the statistics exporter can list it. nonBlocking() hands
 * the same settings to a separate loading-cache type. getValueFromCache unwraps Caffeine's
 * CompletionException so callers see the loader's own failure.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.util.ThrowablesUtil;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Caffeine;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.RemovalListener;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Scheduler;

import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

public class CacheFactory {

	/**
	 * Throwing here means that even a reflective call cannot create an instance; every member is
	 * static.
	 */
	private CacheFactory() {
		throw new UnsupportedOperationException("This is a factory class and cannot be instantiated");
	}
	
	/**
	 * The resulting name begins with the class's simple name, and any extra names follow it,
	 * separated by "#".
	 */
	public static CacheName formName(Class<?> clazz, String... names) {
		return new CacheName(clazz, names);
	}

	/**
	 * Caffeine reports all-zero CacheStats for a cache built without recordStats, so exported
	 * counts are only meaningful when the registry flag is on.
	 */
	static Caffeine<Object, Object> getCacheBuilder() {
		Caffeine<Object, Object> newBuilder = Caffeine.newBuilder();
		if(CacheRegistry.isCacheManagerEnabled()) {
			newBuilder = newBuilder.recordStats();
		}
		return newBuilder;
	}

	public static <K, V> CacheBuilder<K, V> newCache(CacheName name) {
		return new CacheBuilder<>(name);
	}

	/**
	 * A null field means "not configured", and applyConfig leaves Caffeine's default in place for
	 * it. The builder is not copied, so building twice yields two caches with the same settings,
	 * both tracked under one name.
	 */
	public static final class CacheBuilder<K, V> {

		private final CacheName name;
		private Long maximumSize;
		private Long expireAfterWriteDuration;
		private TimeUnit expireAfterWriteUnit;
		private Long expireAfterAccessDuration;
		private TimeUnit expireAfterAccessUnit;
		private Scheduler scheduler;
		private RemovalListener<K, V> removalListener;

		private CacheBuilder(final CacheName name) {
			this.name = name;
		}

		public CacheBuilder<K, V> maximumSize(final long size) {
			this.maximumSize = size;
			return this;
		}

		/**
		 * Caffeine checks the duration and unit only when applyConfig passes them on, so invalid
		 * values fail at build time rather than here.
		 */
		public CacheBuilder<K, V> expireAfterWrite(final long duration, final TimeUnit unit) {
			this.expireAfterWriteDuration = duration;
			this.expireAfterWriteUnit = unit;
			return this;
		}

		public CacheBuilder<K, V> expireAfterAccess(final long duration, final TimeUnit unit) {
			this.expireAfterAccessDuration = duration;
			this.expireAfterAccessUnit = unit;
			return this;
		}

		public CacheBuilder<K, V> scheduler(final Scheduler scheduler) {
			this.scheduler = scheduler;
			return this;
		}
		
		public CacheBuilder<K, V> removalListener(final RemovalListener<K, V> removalListener) {
			this.removalListener = removalListener;
			return this;
		}

		/**
		 * The returned builder keeps a reference to this one and reads its fields only when it
		 * builds, so setters called here afterwards still take effect.
		 */
		public NonBlockingCacheBuilder<K, V> nonBlocking() {
			return new NonBlockingCacheBuilder<>(this);
		}

		/**
		 * Caffeine allows each of these settings only once per builder; that holds because every
		 * caller passes in a fresh builder.
		 */
		private Caffeine<Object, Object> applyConfig(Caffeine<Object, Object> builder) {
			if (maximumSize != null) {
				builder = builder.maximumSize(maximumSize);
			}
			if (expireAfterWriteDuration != null) {
				builder = builder.expireAfterWrite(expireAfterWriteDuration, expireAfterWriteUnit);
			}
			if (expireAfterAccessDuration != null) {
				builder = builder.expireAfterAccess(expireAfterAccessDuration, expireAfterAccessUnit);
			}
			if (scheduler != null) {
				builder = builder.scheduler(scheduler);
			}
			return builder;
		}

		private Caffeine<Object, Object> toCaffeineBuilder() {
			return applyConfig(getCacheBuilder());
		}

		/**
		 * Generic in its own key and value types, so a chain started by newCache(name) (where K and
		 * V infer as Object) still yields the cache type the caller assigns it to.
		 */
		public <K1 extends K, V1 extends V> LoadingCache<K1, V1> build(final CacheLoader<? super K1, V1> loader) {
			Caffeine<Object, Object> caffeineBuilder = toCaffeineBuilder();
			LoadingCache<K1, V1> cache;
			// Caffeine rejects a null removal listener, so the listener is attached only when one
			// was given.
			if (removalListener != null) {
				cache = caffeineBuilder.removalListener(removalListener).build(loader);
			} else {
				cache = caffeineBuilder.build(loader);
			}
			// Registration comes after construction. When the registry is disabled, track returns
			// without storing anything.
			CacheRegistry.track(name, cache);
			return cache;
		}

		public <K1 extends K, V1 extends V> Cache<K1, V1> build() {
			Caffeine<Object, Object> caffeineBuilder = toCaffeineBuilder();
			Cache<K1, V1> cache;
			if (removalListener != null) {
				cache = caffeineBuilder.removalListener(removalListener).build();
			} else {
				cache = caffeineBuilder.build();
			}
			CacheRegistry.track(name, cache);
			return cache;
		}

	}

	public static final class NonBlockingCacheBuilder<K, V> {
		
		private final CacheBuilder<K, V> cacheBuilder;

		private NonBlockingCacheBuilder(final CacheBuilder<K, V> cacheBuilder) {
			this.cacheBuilder = cacheBuilder;
		}

		/**
		 * Starts from a plain Caffeine.newBuilder() rather than getCacheBuilder, so recordStats is
		 * not enabled by this builder. The name and removal listener are passed on to
		 * NonBlockingLoadingCache as they are.
		 */
		public LoadingCache<K, V> build(final CacheLoader<? super K, V> loader) {
			return new NonBlockingLoadingCache<>(cacheBuilder.name, cacheBuilder.applyConfig(Caffeine.newBuilder()), loader, cacheBuilder.removalListener);
		}
		
	}

	/**
	 * A synchronous Caffeine LoadingCache wraps checked loader exceptions in CompletionException.
	 * This method rethrows whatever getExceptionCause returns for it, while unchecked exceptions
	 * pass through untouched because they are not caught.
	 */
	public static <K, V> V getValueFromCache(LoadingCache<K, V> cache, K key) throws Exception {
		try {
			return cache.get(key);
		} catch(CompletionException e) {
			throw (Exception) ThrowablesUtil.getExceptionCause(e);
		}
	}
}
