/*
 * Pairs a LoadingCache with a ConditionalCacheLoader so each lookup can carry an extra value.
 * getWithConditionalCache passes that value to the loader through a thread-local around cache.get.
 * getWithConditionalReload instead asks the loader whether a cached entry should be replaced.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Objects;

public class ConditionalLoadingCache<K, V, C> {
	private final LoadingCache<K, V> cache;
	private final ConditionalCacheLoader<K, V, C> loader;

	public ConditionalLoadingCache(final LoadingCache<K, V> cache, final ConditionalCacheLoader<K, V, C> loader) {
		this.cache = Objects.requireNonNull(cache);
		this.loader = Objects.requireNonNull(loader);
	}

	public V getWithConditionalCache(K key, C conditionalValue) {
		try {
			Objects.requireNonNull(conditionalValue);
			// The value is set before get so that a load triggered by this get can read it.
			loader.setConditionalValueInThreadLocal(conditionalValue);
			final V cachedValue = cache.get(key);
			if(cachedValue != null) {
				return cachedValue;
			}
			// Caffeine returns null and stores nothing when the loader yields null; in that case
			// the value the loader left in the thread-local is returned instead.
			return loader.getLoadedValueFromThreadLocal();
		} finally {
			// This runs even when get throws, so a reused thread never carries a previous call's
			// value into the next lookup.
			loader.resetThreadLocal();
		}
	}

	public V getWithConditionalReload(K key, C conditionalValue) {
		Objects.requireNonNull(conditionalValue);
		V cachedValue = cache.getIfPresent(key);
		// On a miss this loads normally, without consulting isReload and without passing
		// conditionalValue to the loader.
		if(cachedValue == null) {
			return cache.get(key);
		}
		
		// The entry is invalidated and then reloaded synchronously, so the caller waits for the
		// fresh value.
		if(loader.isReload(key, cachedValue, conditionalValue)) {
			cache.invalidate(key);
			cachedValue = cache.get(key);
		}
		return cachedValue;
	}
	
	public void invalidateAll() {
		cache.invalidateAll();
	}

	public void invalidate(K key) {
		cache.invalidate(key);
	}

}
