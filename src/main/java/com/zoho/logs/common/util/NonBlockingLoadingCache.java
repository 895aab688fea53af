/*
 * All six public constructors end in the private one, which wraps a Guava cache made by build and
 * then registers with CacheManager. A read goes from get to getIfPresent, then to the loader, then
 * to putIfAbsent. getUnchecked, getAll and apply all go through get. refresh calls the loader
 * itself and overwrites with put. The only state is the wrapped cache and the loader. Two threads
 * that miss the same key at once can both run the loader, but only one value is stored.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.cache.CacheBuilder;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.ForwardingCache;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.com.google.common.cache.RemovalListener;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Guava LoadingCache whose get never waits for another thread's load: a miss is loaded by the
 * calling thread outside the cache's locks, and the first value stored for the key wins. Built with
 * the CacheManager's builder and tracked under its name.
 */
public class NonBlockingLoadingCache<K, V> extends ForwardingCache.SimpleForwardingCache<K, V> implements LoadingCache<K, V> {
	/**
	 * Used only by refresh, which logs loader failures instead of throwing them.
	 */
	private static final Logger LOGGER = Logger.getLogger(NonBlockingLoadingCache.class.getName());
	/**
	 * Called directly by get and refresh and never given to the Guava builder, so the wrapped
	 * cache never loads anything by itself.
	 */
	private final CacheLoader<? super K, V> loader;

	/**
	 * Tracked, with no expiry and no removal listener.
	 */
	public NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, int concurrencyLevel, CacheLoader<? super K, V> loader) {
		this(name, maxSize, concurrencyLevel, loader, true);
	}

	public NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, int concurrencyLevel, CacheLoader<? super K, V> loader, boolean track) {
		// The expiry of -1 makes build skip expireAfterWrite, so the null unit never reaches
		// Guava.
		this(name, maxSize, concurrencyLevel, -1, null, loader, null, track);
	}

	public NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, int concurrencyLevel, long expireDuration, TimeUnit unit, CacheLoader<? super K, V> loader) {
		this(name, maxSize, concurrencyLevel, expireDuration, unit, loader, true);
	}

	public NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, int concurrencyLevel, long expireDuration, TimeUnit unit, CacheLoader<? super K, V> loader, boolean track) {
		this(name, maxSize, concurrencyLevel, expireDuration, unit, loader, null, track);
	}

	public NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, long expireDuration, TimeUnit unit, CacheLoader<? super K, V> loader) {
		// A concurrency level of -1 keeps Guava's default.
		this(name, maxSize, -1, expireDuration, unit, loader, null, true);
	}

	public NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, int concurrencyLevel, CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener) {
		this(name, maxSize, concurrencyLevel, -1, null, loader, listener, true);
	}

	/**
	 * A concurrency level or expiry below zero leaves Guava's default.
	 */
	private NonBlockingLoadingCache(CacheManager.CacheName name, long maxSize, int concurrencyLevel, long expireDuration, TimeUnit unit,
			CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener, boolean track) {
		// Reads, puts and invalidations are passed on to the cache built here.
		super(build(maxSize, concurrencyLevel, expireDuration, unit, listener));
		this.loader = loader;
		// Registration comes last, after loader is set, so CacheManager receives a fully built
		// instance.
		CacheManager.track(name, this, track);
	}

	private static <K, V> com.zoho.logs.shaded.com.google.common.cache.Cache<K, V> build(long maxSize, int concurrencyLevel, long expireDuration,
			TimeUnit unit, RemovalListener<? super K, V> listener) {
		CacheBuilder<Object, Object> builder = CacheManager.getCacheBuilder().maximumSize(maxSize);
		if (concurrencyLevel >= 0) {
			builder = builder.concurrencyLevel(concurrencyLevel);
		}
		if (expireDuration >= 0) {
			// Entries expire a fixed time after they are written; reading them does not extend
			// their life.
			builder = builder.expireAfterWrite(expireDuration, unit);
		}
		// removalListener is called only when a listener was supplied.
		return listener == null ? builder.build() : builder.removalListener(listener).build();
	}

	/**
	 * A loader failure is wrapped in ExecutionException (unchecked ones in
	 * UncheckedExecutionException); a null value throws CacheLoader.InvalidCacheLoadException.
	 */
	@Override
	public V get(K key) throws ExecutionException {
		// getIfPresent returns null both for an absent key and for an expired entry, so both cases
		// fall through to a load.
		V value = getIfPresent(key);
		if (value != null) {
			return value;
		}
		try {
			// This runs on the caller's thread and holds no cache lock, so a slow loader delays
			// only this caller.
			value = loader.load(key);
		} catch (RuntimeException e) {
			// RuntimeException is caught first; otherwise the Exception clause would also take it
			// and wrap it as checked.
			throw new UncheckedExecutionException(e);
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
		if (value == null) {
			throw new CacheLoader.InvalidCacheLoadException("CacheLoader returned null for key " + key + ".");
		}
		// If another thread stored a value while this one was loading, that value wins. For
		// example, threads A and B both miss key k, and A stores v1 first; B's putIfAbsent then
		// returns v1, and both return v1.
		V previous = asMap().putIfAbsent(key, value);
		return previous != null ? previous : value;
	}

	@Override
	public V getUnchecked(K key) {
		try {
			return get(key);
		} catch (ExecutionException e) {
			// Wraps the cause, so callers see the loader's exception and not the
			// ExecutionException around it. Runtime failures from get pass through unchanged.
			throw new UncheckedExecutionException(e.getCause());
		}
	}

	@Override
	public ImmutableMap<K, V> getAll(Iterable<? extends K> keys) throws ExecutionException {
		// Keeps the order of keys; a repeated key becomes one entry. The first key that fails
		// aborts the whole call, but values loaded before it stay cached.
		Map<K, V> result = new LinkedHashMap<>();
		for (K key : keys) {
			result.put(key, get(key));
		}
		return ImmutableMap.copyOf(result);
	}

	@Override
	@Deprecated
	public V apply(K key) {
		return getUnchecked(key);
	}

	/**
	 * Loads the key again and replaces the value; a failed load keeps the old value.
	 */
	@Override
	public void refresh(K key) {
		try {
			// Loads on the calling thread. A null result is ignored, and put overwrites
			// unconditionally, unlike get's putIfAbsent.
			V value = loader.load(key);
			if (value != null) {
				put(key, value);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while refreshing " + key, e);
		}
	}
}
