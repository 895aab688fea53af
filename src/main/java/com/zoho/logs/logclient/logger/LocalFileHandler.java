package com.zoho.logs.logclient.logger;

import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * A JUL file handler whose size, count and append mode are the local.logging settings, overridden
 * per handler name.
 */
public class LocalFileHandler extends FileHandler {

  public LocalFileHandler(String handlerName, String filePattern) throws IOException, SecurityException {
    this(handlerName, filePattern, getAgentConfig());
  }

  private LocalFileHandler(String handlerName, String filePattern, AgentConfig config) throws IOException {
    super(filePattern,
        config.getInt(handlerName, "local.logging.limit.mb") * 1024 * 1024,
        config.getInt(handlerName, "local.logging.count"),
        config.getBoolean(handlerName, "local.logging.append"));
  }

  /**
   * AGENT_CONFIG is null while the agent is loading it on this thread, e.g. when its start-up
   * logging makes JUL create this handler: the settings are then read from the same properties.
   */
  private static AgentConfig getAgentConfig() throws IOException {
    if (AgentConfigManager.AGENT_CONFIG != null) {
      return AgentConfigManager.AGENT_CONFIG;
    }
    try {
      return new AgentConfig(LogClientUtil.getLogAgentProperties());
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
