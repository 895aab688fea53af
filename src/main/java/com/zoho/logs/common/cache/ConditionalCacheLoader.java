package com.zoho.logs.common.cache;

import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;

/**
 * A loader that sees a per-call condition value. ConditionalLoadingCache hands the condition over
 * through a thread-local before it reads the cache and clears it afterwards. load keeps what it
 * produced in a second thread-local, which ConditionalLoadingCache reads when the cache gives null.
 */
public abstract class ConditionalCacheLoader<K, V, C> implements CacheLoader<K, V> {
	private final ThreadLocal<C> conditionalValue = new ThreadLocal<>();
	private final ThreadLocal<V> loadedValue = new ThreadLocal<>();

	void setConditionalValueInThreadLocal(C value) {
		conditionalValue.set(value);
	}

	V getLoadedValueFromThreadLocal() {
		return loadedValue.get();
	}

	void resetThreadLocal() {
		conditionalValue.remove();
		loadedValue.remove();
	}

	@Override
	public V load(K key) throws Exception {
		C condition = conditionalValue.get();
		V value = loadValue(key, condition);
		loadedValue.set(value);
		return value;
	}

	protected abstract V loadValue(K key, C conditionalValue) throws Exception;

	/**
	 * Whether a cached value must be loaded again for this condition.
	 */
	public abstract boolean isReload(K key, V cachedValue, C conditionalValue);
}
