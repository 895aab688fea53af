package com.zoho.logs.common.util.safewrapper;

import java.io.IOException;

/**
 * Base class for registering sets of {@link FileAccessVerifyKey} with
 * {@link FileAccessVerifyRegistry}.
 *
 * <p>Subclasses delegate to {@link #registerIfAbsent(FileAccessVerifyKey[])}.
 *
 * <p>Two path properties are stored per key:
 * <ul>
 *   <li><b>{@code path}</b> — the production path.</li>
 *   <li><b>{@code devPath}</b> — the development path.</li>
 * </ul>
 *
 * <p>Which of the two is used depends on the runtime environment detected by
 * {@link FileAccessVerifyRegistry}.
 */
public abstract class FileAccessVerifyRegistrar {

    /**
     * Contract for file access registry keys.
     *
     * <p>Each implementation provides a unique key, a production path and a development path.
     */
    public interface FileAccessVerifyKey {

        /**
         * Read once when the interface is initialized, so a later change to the user.home system
         * property is not seen. FileAccessVerifyRegistry also uses this value to detect the
         * runtime environment.
         */
        String USER_HOME = System.getProperty("user.home");

        String getKey();

        String getPath();

        String getDevPath();
    }

    /**
     * Registers each of the given keys unless a key is already registered.
     *
     * @param key the keys to register
     * @throws NullPointerException if the key array is null
     * @throws IOException if an I/O error occurs
     */
    protected static void registerIfAbsent(FileAccessVerifyKey[] key) throws NullPointerException, IOException {

        // Array elements are not checked here. A null element fails with a NullPointerException in
        // FileAccessVerifyRegistry.registerIfAbsent, which stops the loop and leaves the later
        // keys unregistered.
        if(key == null) {
            throw new NullPointerException("Registry key array must not be null");
        }
        for(FileAccessVerifyKey k : key) {
            FileAccessVerifyRegistry.registerIfAbsent(k);
        }
    }
}
