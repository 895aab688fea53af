/*
 * A base class that records metrics for each log and then hands it to the subclass's log0. A false
 * result marks a failure meter. The counter is keyed by the subclass's simple name and the idKey,
 * so every concrete source gets its own count.
 */
package com.zoho.logs.logclient.v2.source;

import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.io.IOException;
import java.util.Collections;

public abstract class LogSource extends ConfigNotifier {

  protected final ProjectServiceLogTypeNames idKey;
  private Counter logCounter;

  protected LogSource(ProjectServiceLogTypeNames idKey) {
    this.idKey = idKey;
    this.logCounter = AgentMetricsRegistry
        .getOrAddCounter("LogSource", getClass().getSimpleName(), "count",
            Collections.singletonMap("id", idKey), false);
  }

  /**
   * @param map the object to be sent
   * @return true if the log was accepted, false otherwise.
   */
  public boolean log(ZLMap map) throws IOException {
    // The success meter is marked before log0 runs, so a rejected log is counted as both a success
    // and a failure. The received-time entry must be a Long, or the cast throws.
    AgentMetrics.markMeterSuccess(idKey.logTypeName, (Long) map.get("_zl_received_time"));
    logCounter.inc();
    if (log0(map)) {
      return true;
    } else {
      AgentMetrics.markMeterFailure(idKey.logTypeName, (Long) map.get("_zl_received_time"));
      return false;
    }
  }

  protected abstract boolean log0(ZLMap map) throws IOException;

  @Override
  protected boolean processNotification() {
    // By default a notification is not acted on.
    return false;
  }

  public void closeSource() {

  }

  public String getIdkeyAsString() {
    return idKey.toString();
  }
}
