/*
 * Each constant's parse switches on itself. An already-typed value is returned as is, a String is
 * trimmed and parsed, and anything else falls through to the final "Expected value to be of type"
 * error. Number format failures and unknown class names are also turned into ConfigException,
 * carrying the configuration name and the raw value.
 */
package com.zoho.logs.common.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The type of a configuration value. parse turns a raw value (usually a String from a properties
 * file) into the Java type the AbstractConfig getters cast to; a value already of that type passes
 * unchanged, and null stays null.
 */
public enum Type {
	BOOLEAN, STRING, INT, SHORT, LONG, DOUBLE, LIST, CLASS;

	public Object parse(String name, Object value) throws ConfigException {
		if (value == null) {
			return null;
		}
		// Null for non-String values, so the string branches below are skipped for them.
		String trimmed = value instanceof String ? ((String) value).trim() : null;
		try {
			switch (this) {
			case BOOLEAN:
				if (value instanceof Boolean) {
					return value;
				}
				// Only the words true or false, in any letter case, are accepted.
				// Boolean.parseBoolean alone would turn any other text into false.
				if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
					return Boolean.parseBoolean(trimmed);
				}
				break;
			case STRING:
				// A non-String value, such as an Integer, is rejected rather than converted with
				// toString.
				if (value instanceof String) {
					return value;
				}
				break;
			case INT:
				if (value instanceof Integer) {
					return value;
				}
				if (trimmed != null) {
					return Integer.parseInt(trimmed);
				}
				break;
			case SHORT:
				if (value instanceof Short) {
					return value;
				}
				if (trimmed != null) {
					return Short.parseShort(trimmed);
				}
				break;
			case LONG:
				// Integer widens to Long; a Short or a Double is rejected.
				if (value instanceof Integer || value instanceof Long) {
					return ((Number) value).longValue();
				}
				if (trimmed != null) {
					return Long.parseLong(trimmed);
				}
				break;
			case DOUBLE:
				// Any Number is accepted, so a Long beyond 2^53 may lose precision.
				if (value instanceof Number) {
					return ((Number) value).doubleValue();
				}
				if (trimmed != null) {
					return Double.parseDouble(trimmed);
				}
				break;
			case LIST:
				if (value instanceof List) {
					return value;
				}
				if (trimmed != null) {
					// Checked after trimming, so a blank string also gives an empty list.
					if (trimmed.isEmpty()) {
						return Collections.emptyList();
					}
					// Splits on commas and the whitespace around them. Limit -1 keeps trailing
					// empty parts, so "a, b," gives [a, b, ""].
					return new ArrayList<>(Arrays.asList(trimmed.split("\\s*,\\s*", -1)));
				}
				break;
			case CLASS:
				if (value instanceof Class) {
					return value;
				}
				if (trimmed != null) {
					// The class is initialized on loading. The thread's context loader is
					// preferred over this enum's own loader.
					return Class.forName(trimmed, true, Thread.currentThread().getContextClassLoader() != null
							? Thread.currentThread().getContextClassLoader() : Type.class.getClassLoader());
				}
				break;
			}
		} catch (NumberFormatException e) {
			throw new ConfigException(name, value, "Not a number of type " + this);
		} catch (ClassNotFoundException e) {
			throw new ConfigException(name, value, "Class " + value + " could not be found.");
		}
		throw new ConfigException(name, value, "Expected value to be of type " + this);
	}
}
