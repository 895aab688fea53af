/*
 * Forms the string that identifies a cache in the registry: the owning class's simple name plus
 * any extra names, joined by "#".
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.util.Iterators;
import com.zoho.logs.shaded.com.google.common.base.Joiner;

import java.util.Objects;

public class CacheName {
	
	private static final Joiner JOINER = Joiner.on("#");
	private final String name;

	public CacheName(Class<?> clazz, String... names) {
		super();
		Objects.requireNonNull(clazz, "clazz must not be null");
		this.name = formName(clazz, names);
	}
	
	/**
	 * This must stay equal to the JOINER separator, because the statistics exporter splits
	 * registry keys on it to recover the class name.
	 */
	static String getJoinerString() {
		return "#";
	}
	
	private static String formName(Class<?> clazz, String... names) {
		return JOINER.join(Iterators.iterable(clazz.getSimpleName(), names));
	}
	
	
	@Override
	public String toString() {
		return name;
	}
	
}
