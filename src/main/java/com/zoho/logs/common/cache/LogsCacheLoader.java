/*
 * Adapts Caffeine's CacheLoader so that subclasses implement loadValue, and load simply delegates
 * to it.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;

public abstract class LogsCacheLoader<K, V> implements CacheLoader<K, V> {

	@Override
	public V load(K key) throws Exception {
		return loadValue(key);
	}

	protected abstract V loadValue(K key) throws Exception;
	
}
