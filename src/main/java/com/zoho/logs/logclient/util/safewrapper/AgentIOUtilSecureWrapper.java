/*
 * Provides a single agent-wide IOUtilSecureWrapper bound to the AGENT_CONF key. The holder class
 * is initialised on the first call to getAgentIOUtilSecureWrapper, so registration and
 * construction run once, lazily, under the JVM's class-initialisation lock.
 */
package com.zoho.logs.logclient.util.safewrapper;

import com.zoho.logs.common.util.safewrapper.IOUtilSecureWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IOUtilSecureWrapper for Zoho Logs Agent.
 */
public final class AgentIOUtilSecureWrapper extends IOUtilSecureWrapper {

    private static final Logger LOGGER = Logger.getLogger(AgentIOUtilSecureWrapper.class.getName());

    private static class Holder {

        static final AgentIOUtilSecureWrapper INSTANCE;

        static {
            try {
                // Keys are registered before the wrapper is constructed with one of them.
                AgentFileAccessVerifyRegistrar.register();
                INSTANCE = new AgentIOUtilSecureWrapper();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Agent file access registration failed", e);
                // Thrown from a static initialiser, this first surfaces as
                // ExceptionInInitializerError, and later calls to the getter then fail with
                // NoClassDefFoundError.
                throw new IllegalStateException("Agent file access registration failed", e);
            }
        }
    }

    private AgentIOUtilSecureWrapper() {
        super(AgentFileAccessVerifyRegistrar.AgentFileAccessVerifyKey.AGENT_CONF);
    }

    public static AgentIOUtilSecureWrapper getAgentIOUtilSecureWrapper() {
        return Holder.INSTANCE;
    }
}
