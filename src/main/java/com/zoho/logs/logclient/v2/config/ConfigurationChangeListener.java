/*
 * Keeps a set of full config keys (the prefix plus a short key) whose changes the external
 * configuration library may push at runtime, and applies each pushed value to
 * AgentConfigManager.AGENT_CONFIG. init loads the library's Configuration and
 * ConfigurationListener classes by name, builds a dynamic proxy that implements the listener
 * interface, adds the keys defined as hot-reloadable in AGENT_CONFIG, and then registers every key
 * in the set together with that proxy. When the library calls valueChanged on the proxy,
 * ValueChangeHandler strips the prefix, asks AGENT_CONFIG to accept the value, and runs the
 * callbacks stored under the short key. Keys added before init only wait in the set until init
 * registers them; keys added afterwards are registered at once.
 */
package com.zoho.logs.logclient.v2.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers config keys for hot-reloading with conf.jar.
 *
 * <p>When a hot-reloadable key of {@code AgentConfigManager.AGENT_CONFIG} changes,
 * this class updates the cached value without requiring an agent restart.
 *
 * <p>Uses reflection to avoid hard dependency on conf.jar.
 */
public final class ConfigurationChangeListener {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationChangeListener.class.getName());
    /**
     * Joined to short keys to form the full keys kept in HOT_RELOADABLE_KEYS, so "x" becomes
     * "com.zoho.logs.config.x"; CALLBACKS and AGENT_CONFIG use the short form instead.
     */
    private static final String PREFIX = "com.zoho.logs.config.";
    private static final String CONFIGURATION_CLASS_NAME = "com.zoho.conf.Configuration";
    private static final String CONFIGURATION_LISTENER_CLASS_NAME = "com.zoho.conf.ConfigurationListener";

    /**
     * Set.add returning false for a key already present is what stops a key from being registered
     * twice with the library.
     */
    private static final Set<String> HOT_RELOADABLE_KEYS = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<ConfigChangeCallback>> CALLBACKS = new ConcurrentHashMap<>();
    private static volatile boolean initialized = false;
    /**
     * Both this and registerKeyMethod stay null until init fills them, and registerKeyWithConfJar
     * does nothing while either is null.
     */
    private static Object listener;
    private static Method registerKeyMethod;

    /**
     * Callback interface for config changes.
     */
    @FunctionalInterface
    public interface ConfigChangeCallback {
        void onConfigChanged(String key, String newValue);
    }

    private ConfigurationChangeListener() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Marks a key as hot-reloadable (without the PREFIX).
     */
    public static void addHotReloadableKey(String shortKey) {
        String fullKey = PREFIX + shortKey;
        // Before init this only records the key, because registration is skipped while the proxy
        // is missing; registerPendingKeys picks it up later.
        if (HOT_RELOADABLE_KEYS.add(fullKey)) {
            registerKeyWithConfJar(fullKey);
            LOGGER.log(Level.INFO, "Registered hot-reloadable config key: {0}", fullKey);
        }
    }

    /**
     * Initializes the listener if conf.jar is available and it is not yet initialized.
     */
    public static void init() {
        // isAvailable caches its answer, so when the library is absent, repeated calls return here
        // cheaply.
        if (initialized || !ConfigurationPropertiesReader.isAvailable()) {
            return;
        }

        try {
            Class<?> configClass = Class.forName(CONFIGURATION_CLASS_NAME);
            Class<?> listenerInterface = Class.forName(CONFIGURATION_LISTENER_CLASS_NAME);
            // It is later invoked with a null target, so the library must expose it as a static
            // method taking a key and a listener.
            registerKeyMethod = configClass.getMethod("registerKey", String.class, listenerInterface);
            listener = createListenerProxy(listenerInterface);

            // Auto-register from AgentConfig definition
            registerKeysFromDefinition();
            // Register any keys added via addHotReloadableKey before init
            registerPendingKeys();

            // Set only after both registration passes finish, so if any reflective step throws,
            // the flag stays false and a later init call tries again.
            initialized = true;
            LOGGER.log(Level.INFO, "ConfigurationChangeListener initialized");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to initialize ConfigurationChangeListener", e);
        }
    }

    public static Set<String> getHotReloadableKeys() {
        // Read-only view of the live set, so keys added later still show up through it.
        return Collections.unmodifiableSet(HOT_RELOADABLE_KEYS);
    }

    /**
     * Registers a callback to be notified when a specific config key changes.
     *
     * @param shortKey the short key name (without PREFIX)
     * @param callback callback invoked with (shortKey, newValue) when key changes
     */
    public static void registerCallback(String shortKey, ConfigChangeCallback callback) {
        // One copy-on-write list per short key lets notifyCallbacks iterate safely while new
        // callbacks are added; adding the same callback twice makes it run twice.
        CALLBACKS.computeIfAbsent(shortKey, k -> new CopyOnWriteArrayList<>()).add(callback);
        LOGGER.log(Level.INFO, "Registered config change callback for key: {0}", shortKey);
    }

    private static void registerKeyWithConfJar(String fullKey) {
        if (listener != null && registerKeyMethod != null) {
            try {
                registerKeyMethod.invoke(null, fullKey, listener);
            } catch (Exception e) {
                // The key stays in HOT_RELOADABLE_KEYS even when this call fails.
                LOGGER.log(Level.WARNING, "Failed to register key with conf.jar: {0}", fullKey);
            }
        }
    }

    private static void registerKeysFromDefinition() {
        // Use the hot-reloadable key names defined in AGENT_CONFIG
        for (String shortKey : AgentConfigManager.AGENT_CONFIG.getHotReloadableKeyNames()) {
            String fullKey = PREFIX + shortKey;
            // Only records the key; init calls registerPendingKeys right after, which does the
            // actual registration.
            if (HOT_RELOADABLE_KEYS.add(fullKey)) {
                LOGGER.log(Level.INFO, "Auto-registered hot-reloadable config key from definition: {0}", fullKey);
            }
        }
    }

    private static void registerPendingKeys() {
        for (String key : HOT_RELOADABLE_KEYS) {
            registerKeyWithConfJar(key);
        }
    }

    private static Object createListenerProxy(Class<?> listenerInterface) {
        // Uses the listener interface's own class loader so the proxy class is visible to the
        // library that calls it.
        return Proxy.newProxyInstance(
            listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface},
            new ValueChangeHandler()
        );
    }

    /**
     * InvocationHandler for ConfigurationListener proxy.
     */
    private static final class ValueChangeHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            // The library reports a change as the full key followed by the new value.
            if ("valueChanged".equals(methodName) && args != null && args.length == 2) {
                handleValueChanged((String) args[0], (String) args[1]);
                return null; // void
            }

            if ("toString".equals(methodName)) {
                return "AgentConfigurationListener[proxy]";
            }
            // Object methods are answered here so the library can hash and compare the proxy;
            // equality is identity.
            if ("hashCode".equals(methodName)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(methodName)) {
                return proxy == args[0];
            }

            return null;
        }

        private void handleValueChanged(String fullKey, String newValue) {
            // Changes for keys never marked hot-reloadable are ignored.
            if (!HOT_RELOADABLE_KEYS.contains(fullKey)) {
                return;
            }

            // For "com.zoho.logs.config.x" this yields "x"; a key without the prefix is used
            // unchanged.
            String shortKey = fullKey.startsWith(PREFIX) ? fullKey.substring(PREFIX.length()) : fullKey;
            // The old value is read before the update only so the log line can show both values.
            Object oldValue = AgentConfigManager.AGENT_CONFIG.values().get(shortKey);

            // Update value in AgentConfigManager (includes validation)
            boolean accepted = AgentConfigManager.AGENT_CONFIG.updateValue(shortKey, newValue);

            // Callbacks run only when updateValue accepts the value; a rejected change leaves the
            // cached value and the callbacks untouched.
            if (accepted) {
                LOGGER.log(Level.INFO, "Config hot-reloaded: {0}, old value: {1}, new value: {2}",
                    new Object[]{shortKey, oldValue, newValue});
                notifyCallbacks(shortKey, newValue);
            } else {
                LOGGER.log(Level.WARNING, "Config change rejected (validation failed): {0} = {1}",
                    new Object[]{shortKey, newValue});
            }
        }

        private void notifyCallbacks(String shortKey, String newValue) {
            List<ConfigChangeCallback> callbacks = CALLBACKS.get(shortKey);
            if (callbacks == null) {
                return;
            }
            for (ConfigChangeCallback callback : callbacks) {
                try {
                    // Each callback is guarded separately, so one that throws is logged and the
                    // rest still run.
                    callback.onConfigChanged(shortKey, newValue);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Exception in config change callback for key: " + shortKey, e);
                }
            }
        }
    }

}
