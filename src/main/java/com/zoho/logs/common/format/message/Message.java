package com.zoho.logs.common.format.message;

import java.util.Set;

/**
 * Keyed record that transformations read and fill, and that turns into bytes, optionally in a
 * given key order.
 */
public interface Message {
	<U> U get(String key);

	Object remove(String key);

	void put(String key, Object value);

	void putIfNotNull(String key, Object value);

	Set<String> keySet();

	Object getMessage();

	boolean has(String key);

	byte[] serialize();

	byte[] serialize(String[] keysOrder);

	String toString();
}
