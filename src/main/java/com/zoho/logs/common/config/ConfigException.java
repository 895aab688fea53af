package com.zoho.logs.common.config;

import java.util.Set;

/**
 * Unchecked, so ConfigDef and AbstractConfig can throw it from methods that declare nothing. The
 * message names the configuration, and the value when one is given.
 */
public class ConfigException extends RuntimeException {

	public ConfigException(String name, String message) {
		super("Configuration " + name + ": " + message);
	}

	public ConfigException(String name, Object value, String message) {
		super("Invalid value " + value + " for configuration " + name + (message == null ? "" : ": " + message));
	}

	/**
	 * Keys that no definition claims.
	 */
	public static class ExtraConfigException extends ConfigException {
		public ExtraConfigException(Set<String> keys, String message) {
			super(String.valueOf(keys), message);
		}
	}

	public static class OverrideNotAllowedException extends ConfigException {
		public OverrideNotAllowedException(String fullKey, String message) {
			super(fullKey, message);
		}
	}

	public static class ConfigMissingException extends ConfigException {
		public ConfigMissingException(String fullKey, ConfigDef.ConfigKey key, String message) {
			super(fullKey, message);
		}
	}
}
