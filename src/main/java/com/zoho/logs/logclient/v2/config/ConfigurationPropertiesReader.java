package com.zoho.logs.logclient.v2.config;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads configuration from Configuration.properties via conf.jar's Configuration class.
 *
 * <p>Uses reflection to avoid hard dependency on conf.jar. Provides a stable API regardless
 * of whether conf.jar is on the classpath at runtime.
 */
public final class ConfigurationPropertiesReader {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationPropertiesReader.class.getName());
    private static final String CONFIGURATION_CLASS_NAME = "com.zoho.conf.Configuration";
    private static volatile Boolean available;
    private static Method getStringMethod;

    private ConfigurationPropertiesReader() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * Checks if conf.jar's Configuration class is available.
     */
    public static boolean isAvailable() {
        if (available != null) {
            return available;
        }
        try {
            Class<?> configurationClass = Class.forName(CONFIGURATION_CLASS_NAME);
            getStringMethod = configurationClass.getMethod("getString", String.class);
            available = true;
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.INFO, "conf.jar not on classpath, Configuration.properties overlay not available");
            available = false;
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.INFO, "conf.jar dependency missing, Configuration.properties overlay not available");
            available = false;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to load conf.jar, Configuration.properties overlay not available", e);
            available = false;
        } catch (Error e) {
            LOGGER.log(Level.INFO, "Error loading conf.jar, Configuration.properties overlay not available", e);
            available = false;
        }
        return available;
    }

    /**
     * Reads all AgentConfig properties from Configuration.properties into a Map.
     *
     * @param agentConfigKeys Iterable of config names
     * @return Map of config name to value (only non-null values included)
     */
    public static Map<String, String> readAgentProperties(Iterable<String> agentConfigKeys) {
        Map<String, String> properties = new HashMap<>();
        for (String key : agentConfigKeys) {
            String value = getString(key);
            if (value != null) {
                properties.put(key, value);
            }
        }
        return properties;
    }

    /**
     * Returns the value for a single key from Configuration.
     *
     * @param key the config key to read
     * @return the value, or null if not found or conf.jar unavailable
     */
    public static String getString(String key) {
        if (getStringMethod == null) {
            return null;
        }
        try {
            return (String) getStringMethod.invoke(null, key);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to read Configuration property via reflection: {0}", key);
            return null;
        }
    }
}
