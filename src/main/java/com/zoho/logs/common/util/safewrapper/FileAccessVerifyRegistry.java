package com.zoho.logs.common.util.safewrapper;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar.FileAccessVerifyKey;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.security.api.wrapper.FileAccessVerify;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central registry that maps {@link FileAccessVerifyKey} identifiers to
 * pre-created {@link FileAccessVerify} instances.
 *
 * <p><b>Runtime path resolution:</b> The runtime environment is detected once.
 * If the SAS health check filter class is present, the SAS configuration
 * property {@code production} decides; otherwise production is assumed when
 * {@code user.home} starts with {@code /home/sas}. If detection fails,
 * production is assumed. In production the {@code path} is used, otherwise
 * {@code devPath}.
 */
public final class FileAccessVerifyRegistry {

    // Registry of FileAccessVerify instances by key string.
    private static final CacheName FAV_CACHE_NAME = CacheFactory.formName(FileAccessVerifyRegistry.class, "FileAccessVerifyRegistry");
    private static final Cache<String, FileAccessVerify> FAV_REGISTRY = CacheFactory.newCache(FAV_CACHE_NAME)
                                                                                   .build();

    // Tracks registrations that failed, including duplicate registrations.
    // The key is retained so that getFileAccessVerify can include it in the error message.
    private static final Map<FileAccessVerifyKey, Exception> FAV_FAILURES = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(FileAccessVerifyRegistry.class.getName());

    private enum Env { PRODUCTION, DEVELOPMENT }
    /**
     * This must stay below LOGGER, because getEnvironment logs during class initialization. If it
     * is moved above LOGGER, both the try and the catch log calls hit a null logger and class
     * initialization fails.
     */
    private static final Env RUNTIME_ENV = getEnvironment();

    private static Env getEnvironment() {

        try {
            String sasConfClass = "com.zoho.conf.Configuration";
            String sasConfMethod = "getString";
            String prodKey = "production";

            // Read the SAS configuration via reflection
            if (ReflectionUtil.isClassPresent("com.zoho.sas.filter.ServerHealthCheckFilter", FileAccessVerifyRegistry.class.getClassLoader())) {
                Class<?> clazz = ReflectionUtil.getClassWithoutInit(sasConfClass);
                Method method = ReflectionUtil.getMethod(clazz, sasConfMethod, String.class);
                // parseBoolean returns true only for "true", ignoring case. A null or any other
                // value selects DEVELOPMENT. A non-String result throws ClassCastException, which
                // is caught below and selects PRODUCTION.
                Boolean isProduction = Boolean.parseBoolean((String) method.invoke(null, prodKey));
                Env env = isProduction ? Env.PRODUCTION : Env.DEVELOPMENT;
                LOGGER.log(Level.INFO, "Running in {0} mode based on SAS configuration", env);
                return env;
            }

            // A null user.home throws a NullPointerException here, which is caught below and
            // selects PRODUCTION.
            if (FileAccessVerifyKey.USER_HOME.startsWith("/home/sas")) {
                LOGGER.log(Level.INFO, "Running in PRODUCTION mode based on user.home");
                return Env.PRODUCTION;
            } else {
                LOGGER.log(Level.INFO, "Running in DEVELOPMENT mode based on user.home");
                return Env.DEVELOPMENT;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to determine runtime environment, defaulting to PRODUCTION. Exception is", e);
            return Env.PRODUCTION;
        }
    }

    private FileAccessVerifyRegistry() {
    }

    /**
     * Registers a {@link FileAccessVerify} under the given key.
     *
     * <p>If a FileAccessVerify is already registered for this key, the new one is
     * discarded and the duplicate is recorded as a registration failure.
     * Other failures are logged and recorded rather than thrown.
     *
     * @param key  the registry key that identifies this allowlist, must not be {@code null}
     * @throws NullPointerException if key is null
     * @throws IOException if an I/O error occurs while processing paths
     */
    static void registerIfAbsent(FileAccessVerifyKey key) throws NullPointerException, IOException {
        // getPath and getDevPath are called outside the try in the overload below. A null key, or
        // an exception from these getters, reaches the caller instead of being recorded in
        // FAV_FAILURES.
        registerIfAbsent(key, key.getPath(), key.getDevPath());
    }

    private static void registerIfAbsent(FileAccessVerifyKey key, String path, String devPath) throws NullPointerException, IOException {

        try {
            // Null paths and creation errors are caught below and recorded in FAV_FAILURES, not
            // thrown. The caller learns of them only through getFileAccessVerify or
            // assertNoRegistrationFailures.
            Objects.requireNonNull(key, "Registry key must not be null");
            Objects.requireNonNull(path, "Path must not be null");
            Objects.requireNonNull(devPath, "Dev path must not be null");
            // This is built before the duplicate check, so a duplicate key still constructs an
            // instance that is then discarded.
            FileAccessVerify fav = createFileAccessVerify(path, devPath);

            // Entries are keyed by the getKey() string, so two key objects with the same string
            // collide. putIfAbsent on the map view is atomic, so the first registration wins. A
            // later duplicate is recorded as a failure, yet lookups for that key still return the
            // first instance.
            FileAccessVerify existing = FAV_REGISTRY.asMap()
                                                    .putIfAbsent(key.getKey(), fav);
            if(existing != null) {
                LOGGER.log(Level.INFO, "Skipped duplicate registration for key: {0}", new Object[]{key.getKey()});
                // Keyed by the key object, not its string. A later failure for an equal key
                // replaces the earlier one.
                FAV_FAILURES.put(key, new IllegalStateException("Duplicate registration for key: " + key.getKey()));
            }
        } catch (Exception e) {
            if(key != null) {
                FAV_FAILURES.put(key, e);
                LOGGER.log(Level.SEVERE, "Failed to create FileAccessVerify for key: {0}, resolved path: {1}, dev path: {2}. Cause: {3}", new Object[]{key.getKey(), path, devPath, e.getMessage()});
            }
            else {
                LOGGER.log(Level.SEVERE, "Failed to create FileAccessVerify: registry key is null. Cause: {0}", e.getMessage());
            }
        }
    }

    /**
     * Creates a FileAccessVerify right away based on the current runtime environment.
     * <p>
     * If the application is running in PRODUCTION, the path is used.
     * If application is running in DEVELOPMENT, the devPath is used.
     * Throws exception on failure.
     *
     * @param path  the production path, must not be null
     * @param devPath  the development path, must not be null
     * @return a fully initialized FileAccessVerify
     * @throws NullPointerException if path parameters are null
     * @throws IOException if an I/O error occurs while processing paths
     */
    private static FileAccessVerify createFileAccessVerify(String path, String devPath) throws IOException, NullPointerException {
        // The environment is fixed at class initialization. For example, in PRODUCTION with path
        // "/a" and devPath "/b", "/a" is used for every key.
        String resolved = RUNTIME_ENV == Env.PRODUCTION ? path : devPath;
        return new FileAccessVerify(resolved);
    }

    /**
     * Retrieves the FileAccessVerify registered under the given key.
     *
     * @param key  the registry key to look up, must not be {@code null}
     * @return the corresponding {@link FileAccessVerify} instance, never {@code null}
     * @throws NullPointerException     if {@code key} is {@code null}
     * @throws IllegalArgumentException if no FileAccessVerify is registered under the given key
     * @throws IllegalStateException    if the FileAccessVerify failed to register
     */
    public static FileAccessVerify getFileAccessVerify(FileAccessVerifyKey key) {
        Objects.requireNonNull(key, "Registry key must not be null");
        FileAccessVerify fav = FAV_REGISTRY.getIfPresent(key.getKey());
        if(fav == null) {
            // Failures are looked up by the key object's equals and hashCode. A different key
            // object with the same getKey() string that is not equal gets IllegalArgumentException
            // instead.
            Exception failure = FAV_FAILURES.get(key);
            if(failure != null) {
                throw new IllegalStateException("FileAccessVerify registration failed for key: " + key.getKey() + ". Cause: " + failure.getMessage(), failure);
            }
            throw new IllegalArgumentException("No FileAccessVerify registered for key: " + key.getKey());
        }
        return fav;
    }

    /**
     * Throws an aggregated {@link IllegalStateException} if any
     * {@link FileAccessVerify} registrations failed.
     *
     * <p>The thrown exception includes every failing key in its message and attaches
     * the individual failures as suppressed exceptions.
     *
     * @throws IllegalStateException if one or more registrations failed
     */
    public static void assertNoRegistrationFailures() {
        if(FAV_FAILURES.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("FileAccessVerify registration failed for ").append(FAV_FAILURES.size()).append(" key(s):");
        // Builds one line per failing key. For example, with two failures: "...failed for 2
        // key(s):\n  k1 -> msg1\n  k2 -> msg2". The order follows the map's iteration order.
        FAV_FAILURES.forEach((key, ex) -> sb.append("\n  ").append(key.getKey()).append(" -> ").append(ex.getMessage()));
        IllegalStateException aggregate = new IllegalStateException(sb.toString());
        // Each original exception, with its stack trace, stays reachable through getSuppressed.
        FAV_FAILURES.values().forEach(aggregate::addSuppressed);
        throw aggregate;
    }
}
