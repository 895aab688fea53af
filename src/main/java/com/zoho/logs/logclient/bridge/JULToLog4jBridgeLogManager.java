/*
 * Installs a java.util.logging manager that, after the standard configuration is read, clears the
 * root logger and gives it a single handler feeding log4j's logger repository. The executor flag
 * is off while the handlers are rebuilt and is restored even if setup throws.
 */
package com.zoho.logs.logclient.bridge;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JULToLog4jBridgeLogManager extends LogManager {
    @Override
    public void readConfiguration() throws IOException {
        super.readConfiguration();
        CommonUtil.setExecutorFlag(false);
        try {
            Logger logger = Logger.getLogger("");
            // reset() removes the root handlers and resets its level, so the level read here is
            // put back at the end.
            Level oldLevel = logger.getLevel();
            java.util.logging.LogManager.getLogManager().reset();
            logger.setUseParentHandlers(false);
            AgentConfigManager.initializeLogsAgentHandlerIfNeeded();
            logger.addHandler(new JULToLog4jBridgeHandler(org.apache.log4j.LogManager.getLoggerRepository()));
            logger.setLevel(oldLevel);
        } finally {
            CommonUtil.setExecutorFlag(true);
        }
    }
}
