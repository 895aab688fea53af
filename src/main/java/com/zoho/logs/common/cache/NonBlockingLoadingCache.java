/*
 * Wraps a plain Caffeine Cache built from the caller's configured builder and layers its own
 * loading over it. get, getAll, refresh and refreshAll call the loader directly, and every other
 * method forwards to the wrapped cache unchanged. Because loading runs outside the cache,
 * concurrent misses on one key may each call the loader, and putIfAbsent decides which result
 * stays.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Caffeine;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Policy;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.RemovalListener;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A Caffeine LoadingCache whose get never waits for another thread's load: a miss is loaded by the
 * calling thread outside the cache's locks, and the first value stored for the key wins. A null
 * from the loader is returned and not stored. Registered in CacheRegistry under its name.
 */
class NonBlockingLoadingCache<K, V> implements LoadingCache<K, V> {
	private final Cache<K, V> cache;
	private final CacheLoader<? super K, V> loader;

	/**
	 * The removal listener is attached only when one is given. Size or expiry settings come from
	 * the builder as passed in.
	 */
	NonBlockingLoadingCache(CacheName name, Caffeine<Object, Object> configuredBuilder, CacheLoader<? super K, V> loader, RemovalListener<K, V> listener) {
		this.cache = listener == null ? configuredBuilder.build() : configuredBuilder.removalListener(listener).build();
		this.loader = loader;
		CacheRegistry.track(name, this);
	}

	/**
	 * A checked loader failure is wrapped in CompletionException, as Caffeine does.
	 */
	@Override
	public V get(K key) {
		V value = cache.getIfPresent(key);
		if (value != null) {
			return value;
		}
		// The loader runs in the calling thread with no per-key lock. A slow load therefore never
		// holds up other keys, but it may be duplicated.
		try {
			value = loader.load(key);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new CompletionException(e);
		}
		if (value == null) {
			return null;
		}
		// Keeps whichever value reached the cache first. For example, if threads A and B both miss
		// key k, A stores va first and B's putIfAbsent returns va, so both callers get va and vb
		// is discarded.
		V previous = cache.asMap().putIfAbsent(key, value);
		return previous != null ? previous : value;
	}

	@Override
	public Map<K, V> getAll(Iterable<? extends K> keys) {
		// The LinkedHashMap keeps the order of the keys as given. A key whose value loads as null
		// is left out, and a repeated key yields one entry.
		Map<K, V> result = new LinkedHashMap<>();
		for (K key : keys) {
			V value = get(key);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}

	@Override
	public CompletableFuture<V> refresh(K key) {
		// Runs on CompletableFuture's default async executor, since none is passed. A null load
		// leaves any existing entry in place but still completes the future with null.
		return CompletableFuture.supplyAsync(() -> {
			try {
				V value = loader.load(key);
				if (value != null) {
					cache.put(key, value);
				}
				return value;
			} catch (Exception e) {
				// Only checked failures are wrapped here; supplyAsync wraps unchecked ones itself.
				throw new CompletionException(e);
			}
		});
	}

	@Override
	public CompletableFuture<Map<K, V>> refreshAll(Iterable<? extends K> keys) {
		Map<K, CompletableFuture<V>> futures = new LinkedHashMap<>();
		keys.forEach(key -> futures.put(key, refresh(key)));
		// allOf completes once every refresh has finished, so each join below returns at once. If
		// any refresh failed, the combined future fails and this mapping step is skipped.
		return CompletableFuture.allOf(futures.values().toArray(new CompletableFuture[0])).thenApply(v -> {
			Map<K, V> result = new LinkedHashMap<>();
			futures.forEach((key, future) -> result.put(key, future.join()));
			return result;
		});
	}

	@Override
	public V getIfPresent(K key) {
		return cache.getIfPresent(key);
	}

	@Override
	public V get(K key, Function<? super K, ? extends V> mappingFunction) {
		// Goes through Caffeine's own atomic compute, so unlike get(key) it may wait for another
		// thread computing the same key.
		return cache.get(key, mappingFunction);
	}

	@Override
	public Map<K, V> getAllPresent(Iterable<? extends K> keys) {
		return cache.getAllPresent(keys);
	}

	@Override
	public Map<K, V> getAll(Iterable<? extends K> keys, Function<? super Set<? extends K>, ? extends Map<? extends K, ? extends V>> mappingFunction) {
		return cache.getAll(keys, mappingFunction);
	}

	@Override
	public void put(K key, V value) {
		cache.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		cache.putAll(map);
	}

	@Override
	public void invalidate(K key) {
		cache.invalidate(key);
	}

	@Override
	public void invalidateAll(Iterable<? extends K> keys) {
		cache.invalidateAll(keys);
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}

	@Override
	public long estimatedSize() {
		return cache.estimatedSize();
	}

	@Override
	public CacheStats stats() {
		return cache.stats();
	}

	@Override
	public ConcurrentMap<K, V> asMap() {
		return cache.asMap();
	}

	@Override
	public void cleanUp() {
		cache.cleanUp();
	}

	@Override
	public Policy<K, V> policy() {
		return cache.policy();
	}
}
