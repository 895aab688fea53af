package com.zoho.logs.common.config;

import com.zoho.logs.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * This class is used for specifying the set of expected configurations. For
 * each configuration, you can specify the name, the type and the validator
 * </p>
 * <p>
 * This class can be used standalone or in combination
 * with {@link AbstractConfig} which provides some additional features for
 * accessing configs.
 * </p>
 */

public class ConfigDef {

    /**
     * Object.equals on this sentinel is identity. Any other default, including null, counts as a
     * real default.
     */
    public static final Object NO_DEFAULT_VALUE = new Object();

    /**
     * Insertion order is kept, so parse and getHotReloadableKeyNames both walk keys in definition
     * order. That same order decides which missing or invalid key is reported first.
     */
    private final Map<String, ConfigDef.ConfigKey> configKeys = new LinkedHashMap<>();

    public ConfigDef define(ConfigDef.ConfigKey key) {
        // Redefining a name throws instead of replacing the earlier key.
        if (configKeys.containsKey(key.name)) {
            throw new ConfigException(key.name, "Configuration " + key.name + " is defined twice.");
        }
        configKeys.put(key.name, key);
        return this;
    }

    public ConfigDef define(String name, Type type, Object defaultValue) {
        return define(name, type, defaultValue, null);
    }

    public ConfigDef define(String name, Type type, Object defaultValue, ConfigValidator validator) {
        return define(new ConfigKey(name, type, defaultValue, validator));
    }

    public ConfigDef define(String name, Type type, Object defaultValue, ConfigValidator validator,
                            boolean overrideAllowed, boolean dynamicAllowed) {
        return define(new ConfigKey(name, type, defaultValue, validator, overrideAllowed, dynamicAllowed));
    }

    /**
     * Defines a config key with an explicit {@code hotReloadable} flag.
     *
     * <p>
     * Keys defined with {@code hotReloadable = true} are reported by
     * {@link #getHotReloadableKeyNames()}.
     * </p>
     *
     * @param name           the config key name
     * @param type           the expected value type
     * @param defaultValue   default value when not set
     * @param validator      validator to run on the parsed value (may be null)
     * @param overrideAllowed whether override of this key is allowed
     * @param dynamicAllowed  whether the value may be set dynamically
     * @param hotReloadable  whether the value may be updated at runtime without restart
     * @return this {@link ConfigDef} for fluent chaining
     */
    public ConfigDef define(String name, Type type, Object defaultValue, ConfigValidator validator,
                            boolean overrideAllowed, boolean dynamicAllowed, boolean hotReloadable) {
        return define(new ConfigKey(name, type, defaultValue, validator, overrideAllowed, dynamicAllowed, hotReloadable));
    }

    public Map<String, Object> parse(Map<String, ?> props) {
        return parse(props, "", "");
    }

    /**
     * Parse and validate actual configs against this configuration definition. The
     * input is a map of raw configs. For config keys which includes a default
     * value.
     *
     * @param props the input configs; this must have String keys
     * @return the parsed and validated configs. The key will be the config key
     * name and the value will be the value parsed into the appropriate
     * type
     */
    public Map<String, Object> parse(Map<String, ?> props, String prefix, String override) {
        // Removals go to this copy, so the caller's map is never changed. Whatever is left after
        // both passes counts as an extra config.
        Map<String, ?> copy = new HashMap<>(props);
        Map<String, Object> values = new HashMap<>();
        for (ConfigDef.ConfigKey key : configKeys.values()) {
            // containsKey runs before remove, because Java evaluates arguments left to right. A
            // key present with a null value is therefore treated as set and parsed, not defaulted,
            // even though remove returns null for it.
            values.put(key.name, parseValue(key, copy.containsKey(prefix + key.name), prefix + key.name,
                    copy.remove(prefix + key.name), false));
        }
        Iterator<? extends Map.Entry<String, ?>> iterator = copy.entrySet().iterator();
        // Example: prefix "app." and override "override." give "app.override.". The entry
        // "app.override.db.timeout" targets key "timeout" and is stored as "override.db.timeout",
        // with the outer prefix dropped.
        String overridePrefix = prefix + override;
        while (StringUtil.isNotEmptyOrNull(overridePrefix) && iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            if (entry.getKey().startsWith(overridePrefix)) {
                String keyWithNoPrefix = entry.getKey().substring(overridePrefix.length());
                // If there is no dot, indexOf returns -1 and substring(0) keeps the whole
                // remainder. "app.override.timeout" then targets "timeout" and is stored as
                // "override.timeout".
                String keyWithNoSecondaryPrefix = keyWithNoPrefix.substring(keyWithNoPrefix.indexOf('.') + 1);
                ConfigDef.ConfigKey key = configKeys.get(keyWithNoSecondaryPrefix);
                if (Objects.isNull(key) || !configKeys.containsKey(keyWithNoSecondaryPrefix)) {
                    // An override whose target key is undefined stays in the copy. It then fails
                    // at the extra-config check below.
                    continue;
                }
                values.put(override + keyWithNoPrefix, parseValue(configKeys.get(keyWithNoSecondaryPrefix), true,
                        entry.getKey(), entry.getValue(), true));
                iterator.remove();
            } else if (!StringUtil.isEmptyOrNull(prefix) && entry.getKey().startsWith(prefix)) {
                continue;
            } else {
                iterator.remove();
            }
        }
        // All leftover keys are reported in one exception, not one at a time.
        if (!copy.isEmpty()) {
            throw new ConfigException.ExtraConfigException(copy.keySet(), "Extra configs \"" + copy.keySet() + "\" found!");
        }
        return values;
    }

    Object parseValue(ConfigDef.ConfigKey key, boolean isSet, String fullKey, Object value, boolean isOverride) throws ConfigException {
        // This check comes first, so a disallowed override fails even when its value would parse
        // and validate.
        if (isOverride && !key.overrideAllowed) {
            throw new ConfigException.OverrideNotAllowedException(fullKey, "Override not allowed for \"" + key.name + "\".");
        }
        Object parsedValue;
        if (isSet) {
            parsedValue = parseType(key.name, value, key.type);
        }
        // props map doesn't contain setting, the key is required because no default
        // value specified - its an error
        else if (NO_DEFAULT_VALUE.equals(key.defaultValue)) {
            throw new ConfigException.ConfigMissingException(fullKey, key, "Missing required configuration \"" + key.name
                    + "\" which has no default value For more details please visit https://docs.example/manual/logging-properties");
        } else {
            // otherwise assign setting its default value
            parsedValue = key.defaultValue;
        }
        // Defaults pass through the validator too. A default that fails its own validator makes
        // parse throw whenever the key is unset.
        if (key.validator != null) {
            key.validator.ensureValid(key.name, parsedValue);
        }
        return parsedValue;
    }

    public static Object parseType(String name, Object value, Type type) throws ConfigException {
        return type.parse(name, value);
    }

    /**
     * Returns the internal map itself, not a copy. AbstractConfig reads it live for get, typeOf
     * and updateValue.
     */
    public Map<String, ConfigDef.ConfigKey> configKeys() {
        return configKeys;
    }

    /**
     * Returns the names of all config keys that are marked as hot-reloadable.
     *
     * @return an unmodifiable list of hot-reloadable key names
     */
    public List<String> getHotReloadableKeyNames() {
        // A new list is built on each call, in definition order.
        List<String> keys = new ArrayList<>();
        for (ConfigKey key : configKeys.values()) {
            if (key.hotReloadable) {
                keys.add(key.name);
            }
        }
        return Collections.unmodifiableList(keys);
    }

    /**
     * Describes a single expected configuration: the name, the type, the default
     * value, and a validator.
     */
    public static class ConfigKey {
        public final String name;
        /**
         * The type of the key
         */
        public final Type type;
        /**
         * The default value for the key, this should have the same type as the keys
         * datatype
         */
        public final Object defaultValue;

        public final ConfigValidator validator;
        // Whether this setting may be overridden
        public final boolean overrideAllowed;
        // Whether this setting is allowed at runtime or not
        public final boolean dynamicAllowed;
        /**
         * When {@code true}, the key is reported by
         * {@link ConfigDef#getHotReloadableKeyNames()} as updatable at runtime.
         * The 4- and 6-arg constructor variants default this to false.
         */
        public final boolean hotReloadable;

        /**
         * The shorter constructors set all the flags they omit to false.
         */
        public ConfigKey(String name, Type type, Object defaultValue, ConfigValidator validator) {
            this(name, type, defaultValue, validator, false, false, false);
        }

        public ConfigKey(String name, Type type, Object defaultValue, ConfigValidator validator,
                         boolean overrideAllowed, boolean dynamicAllowed) {
            this(name, type, defaultValue, validator, overrideAllowed, dynamicAllowed, false);
        }

        public ConfigKey(String name, Type type, Object defaultValue, ConfigValidator validator,
                         boolean overrideAllowed, boolean dynamicAllowed, boolean hotReloadable) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.overrideAllowed = overrideAllowed;
            this.dynamicAllowed = dynamicAllowed;
            this.hotReloadable = hotReloadable;
        }
    }
}
