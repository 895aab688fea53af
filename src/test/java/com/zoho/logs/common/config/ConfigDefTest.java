/*
 * Checks that a four-key ConfigDef turns string properties into typed values through
 * AbstractConfig and parse, and that it rejects a missing required key, an out-of-range or
 * non-numeric value, and an undeclared key. Each test builds a fresh definition and property map
 * with the helpers below.
 */
package com.zoho.logs.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigDefTest {

	/**
	 * "name" has no default, so every map must supply it; "size" is limited to 1 to 100.
	 */
	private static ConfigDef definition() {
		return new ConfigDef()
				.define("name", Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.NonEmptyString())
				.define("size", Type.INT, 10, ConfigValidator.Range.between(1, 100), false, false, true)
				.define("hosts", Type.LIST, Collections.emptyList())
				.define("enabled", Type.BOOLEAN, false);
	}

	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static Map<String, Object> props(String... keyValues) {
		Map<String, Object> props = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			props.put(keyValues[i], keyValues[i + 1]);
		}
		return props;
	}

	@Test
	void parsesTypedValuesAndDefaults() {
		// " 42 " and "TRUE" show that surrounding spaces and letter case are accepted, and "a, b"
		// shows that list items are split on commas and trimmed.
		AbstractConfig config = new AbstractConfig(definition(), props("name", "svc", "size", " 42 ", "enabled", "TRUE", "hosts", "a, b"));
		assertEquals("svc", config.getString("name"));
		assertEquals(42, config.getInt("size"));
		assertTrue(config.getBoolean("enabled"));
		assertEquals(Arrays.asList("a", "b"), config.getList("hosts"));
		assertTrue(config.updateValue("size", "7"));
		assertEquals(7, config.getInt("size"));
		// 500 is outside the range, so updateValue returns false and size keeps its earlier 7.
		assertFalse(config.updateValue("size", "500"));
		assertEquals(7, config.getInt("size"));
	}

	@Test
	void missingRequiredKeyFails() {
		assertThrows(ConfigException.ConfigMissingException.class, () -> definition().parse(props("size", "5")));
	}

	@Test
	void valueOutOfRangeFails() {
		ConfigException e = assertThrows(ConfigException.class, () -> definition().parse(props("name", "svc", "size", "101")));
		// The error message must name the key that failed.
		assertTrue(e.getMessage().contains("size"), e.getMessage());
		assertThrows(ConfigException.class, () -> definition().parse(props("name", "svc", "size", "ten")));
	}

	@Test
	void extraKeyFails() {
		assertThrows(ConfigException.ExtraConfigException.class, () -> definition().parse(props("name", "svc", "colour", "red")));
	}
}
