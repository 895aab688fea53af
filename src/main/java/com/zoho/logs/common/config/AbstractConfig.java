package com.zoho.logs.common.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * A convenient base class for configurations to extend.
 * </p>
 * <p>
 * This class holds both the original configuration that was provided as well as
 * the parsed
 * </p>
 */

public class AbstractConfig {

    private static final Logger LOGGER = Logger.getLogger(AbstractConfig.class.getName());
    private final Map<String, ?> originals;
    private final Map<String, Object> values;
    private final ConfigDef definition;

    public static final String OVERRIDE_PREFIX = "override.";

    /**
     * Passes empty prefixes, so defined keys are read from the originals by their bare names.
     */
    public AbstractConfig(ConfigDef definition, Map<String, ?> originals) {
        this(definition, originals, (String) "", "");
    }

    public AbstractConfig(ConfigDef definition, Map<String, ?> originals, String prefix, String overridePrefix) {
        this.originals = originals;
        this.definition = definition;
        Map<String, Object> parsed = definition.parse(this.originals, prefix, overridePrefix);
        // ConcurrentHashMap lets updateValue write while other threads read. It cannot hold null
        // values, so nulls are filtered out below.
        this.values = new ConcurrentHashMap<>();
        for (Map.Entry<String, Object> entry : parsed.entrySet()) {
            // A defined key whose parsed value is null is left out here. get() still returns null
            // for it because the key is in the definition.
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns null for a defined key with no stored value. Throws ConfigException only for names
     * that are neither stored nor defined. Stored override entries such as "override.db.timeout"
     * are found here even though the definition does not list them.
     */
    protected Object get(String key) {
        if (!values.containsKey(key)) {
            if (definition.configKeys().containsKey(key)) {
                return null;
            }
            throw new ConfigException(key, String.format("Unknown configuration '%s'", key));
        }
        return values.get(key);
    }

    /**
     * Each typed getter casts the stored value. If the key's Type parses to a different class, the
     * cast throws ClassCastException.
     */
    public Short getShort(String key) {
        return (Short) get(key);
    }

    public Integer getInt(String key) {
        return (Integer) get(key);
    }

    public Long getLong(String key) {
        return (Long) get(key);
    }

    public Double getDouble(String key) {
        return (Double) get(key);
    }

    public List<String> getList(String key) {
        return (List<String>) get(key);
    }

    public Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public Class<?> getClass(String key) {
        return (Class<?>) get(key);
    }

    /**
     * A null string makes Enum.valueOf throw NullPointerException. A name that matches no constant
     * throws IllegalArgumentException.
     */
    public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
        return Enum.valueOf(enumClass, getString(key));
    }

    protected Object get(String overrideName, String key) {
        // For example, overrideName "db" and key "timeout" give "override.db.timeout". These
        // entries are found only when the override prefix given to the constructor equals
        // OVERRIDE_PREFIX.
        String overrideKey = OVERRIDE_PREFIX + overrideName + "." + key;
        if (values.containsKey(overrideKey)) {
            return values.get(overrideKey);
        }
        return get(key);
    }

    public Short getShort(String overrideName, String key) {
        return (Short) get(overrideName, key);
    }

    public Integer getInt(String overrideName, String key) {
        return (Integer) get(overrideName, key);
    }

    public Long getLong(String overrideName, String key) {
        return (Long) get(overrideName, key);
    }

    public Double getDouble(String overrideName, String key) {
        return (Double) get(overrideName, key);
    }

    public List<String> getList(String overrideName, String key) {
        return (List<String>) get(overrideName, key);
    }

    public Boolean getBoolean(String overrideName, String key) {
        return (Boolean) get(overrideName, key);
    }

    public String getString(String overrideName, String key) {
        return (String) get(overrideName, key);
    }

    public Class getClass(String overrideName, String key) {
        return (Class<?>) get(overrideName, key);
    }

    public <E extends Enum<E>> E getEnum(String overrideName, String key, Class<E> enumClass) {
        return Enum.valueOf(enumClass, getString(overrideName, key));
    }

    /**
     * Unlike get(), an undefined key returns null here instead of throwing.
     */
    public Type typeOf(String key) {
        ConfigDef.ConfigKey configKey = definition.configKeys().get(key);
        if (configKey == null) {
            return null;
        }
        return configKey.type;
    }

    /**
     * Returns the names of all config keys that are marked as hot-reloadable.
     *
     * @return an unmodifiable list of key names eligible for runtime reload
     */
    public List<String> getHotReloadableKeyNames() {
        return definition.getHotReloadableKeyNames();
    }

    /**
     * Updates a single config value at runtime (hot-reload).
     *
     * <p>
     * The raw value is parsed with the key's type and checked by the key's
     * validator before it is stored. A value that parses to {@code null}
     * removes the stored value.
     * </p>
     *
     * @param key      the config key to update
     * @param rawValue the new raw (unparsed) string value
     * @return {@code true} if the value was updated; {@code false} if the key is
     * unknown or parsing/validation failed
     */
    public boolean updateValue(String key, String rawValue) {
        ConfigDef.ConfigKey configKey = definition.configKeys().get(key);
        if (configKey == null) {
            LOGGER.log(Level.WARNING, "Unknown config key for hot-reload: {0}", key);
            return false;
        }
        try {
            // Parsing and validation finish before any write. A failed update therefore keeps the
            // previous value.
            Object parsed = ConfigDef.parseType(key, rawValue, configKey.type);
            if (configKey.validator != null) {
                configKey.validator.ensureValid(key, parsed);
            }
            // A null result removes the key, because the ConcurrentHashMap cannot store null.
            // get() then returns null for it.
            if (parsed != null) {
                values.put(key, parsed);
            } else {
                values.remove(key);
            }
            return true;
        } catch (ConfigException e) {
            LOGGER.log(Level.SEVERE, "Config hot-reload validation failed for key: {0}", key);
            return false;
        }
    }

    public Map<String, Object> originals() {
        return new HashMap<>(originals);
    }

    public Map<String, ?> values() {
        // This is a snapshot copy, so later hot-reload updates do not show up in it.
        return new HashMap<>(values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AbstractConfig that = (AbstractConfig) o;
        // Equality and hash use only the originals. Values changed by updateValue never affect
        // them.
        return originals.equals(that.originals);
    }

    @Override
    public int hashCode() {
        return originals.hashCode();
    }
}
