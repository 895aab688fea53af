package com.zoho.logs.logclient.v2.config;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the notification processing from the server.
 *
 * @see AgentDynamicConfig.NotifyListenerConfig
 */
public abstract class ConfigNotifier {
    private static final Logger LOGGER = Logger.getLogger(ConfigNotifier.class.getName());

    /*
     * Entry point for processing notification from the server.
     */
    public final boolean processModification() {
        try {
            return processNotification();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while procesing notification", e);
            return true;
        }
    }

    /**
     * Subscribe for server notification.
     */
    protected void subscribeForNotification() {
        AgentDynamicConfigManager.registerForConfigNotification(this);
    }

    /**
     * @return true if refresh config is needed.
     */
    protected abstract boolean processNotification();
}
