/*
 * Accepts every log and throws it away: send0 records each one as a meter failure stamped with the
 * log's received time and reports success, while open, rotate, flush and close do nothing.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;

public class DiscardingTarget extends Target {

  public DiscardingTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {
    super(idKey, agentConfig);
  }

  @Override
  protected void open0() {}

  @Override
  protected boolean send0(byte[] data, ZLMap log) {		
		// The received time is read from the log map's "_zl_received_time" entry and cast to Long,
		// so that entry must hold a Long or be absent.
		AgentMetrics.markMeterFailure(idKey.logTypeName, (Long) log.get("_zl_received_time")); // No I18N
    // Returning true reports the log as handled, so the caller treats it as done rather than
    // failed.
    return true;
  }

  @Override
  protected boolean rotate0() {
    return true;
  }

  @Override
  public void flush() {}

  @Override
  public void close() {}
}
