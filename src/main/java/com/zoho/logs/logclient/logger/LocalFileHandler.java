package com.zoho.logs.logclient.logger;

import com.zoho.logs.logclient.v2.config.AgentConfigManager;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * A JUL file handler whose size, count and append mode are the local.logging settings, overridden
 * per handler name.
 */
public class LocalFileHandler extends FileHandler {

  public LocalFileHandler(String handlerName, String filePattern) throws IOException, SecurityException {
    super(filePattern,
        AgentConfigManager.AGENT_CONFIG.getInt(handlerName, "local.logging.limit.mb") * 1024 * 1024,
        AgentConfigManager.AGENT_CONFIG.getInt(handlerName, "local.logging.count"),
        AgentConfigManager.AGENT_CONFIG.getBoolean(handlerName, "local.logging.append"));
  }
}
