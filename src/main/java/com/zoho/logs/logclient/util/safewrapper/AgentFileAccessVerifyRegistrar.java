/*
 * Declares the agent's file-access keys and registers them with the shared registrar. AGENT_CONF
 * is the only constant, and both its production path and its dev path are USER_HOME. register()
 * passes every constant to registerIfAbsent, and AgentIOUtilSecureWrapper calls it before building
 * its instance.
 */
package com.zoho.logs.logclient.util.safewrapper;

import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;

import java.io.IOException;

/**
 * FileAccessVerifyRegistrar implementation for Zoho Logs Agent.
 */
public class AgentFileAccessVerifyRegistrar extends FileAccessVerifyRegistrar {

    public enum AgentFileAccessVerifyKey implements FileAccessVerifyKey {

        AGENT_CONF("AGENT_CONF", USER_HOME, USER_HOME);

        private final String key;
        private final String path;
        private final String devPath;

        AgentFileAccessVerifyKey(String key, String path, String devPath) {
            this.key = key;
            this.path = path;
            this.devPath = devPath;
        }

        /**
         * Callers that give no dev path get USER_HOME as the dev path.
         */
        AgentFileAccessVerifyKey(String key, String path) {
            this(key, path, USER_HOME);
        }

        @Override
        public String getKey() {
            return this.key;
        }

        @Override
        public String getPath() {
            return this.path;
        }

        @Override
        public String getDevPath() {
            return this.devPath;
        }
    }

    public static void register() throws IOException {
        // values() covers every constant, so a newly added key is registered without changing this
        // method.
        registerIfAbsent(AgentFileAccessVerifyKey.values());
    }
}
