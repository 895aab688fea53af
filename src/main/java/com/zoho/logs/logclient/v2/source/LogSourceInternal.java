/*
 * A LogSource that forwards logs to a RoutingUnit and may also copy them to a LocalLoggingSource.
 * Config notifications compare the transport mechanism and remove the source when it changes. A
 * scheduled task ends local copying after ten minutes by marking the first health check done and
 * dropping the local source. closeSource cancels that task and marks the routing unit for
 * cleaning.
 */
package com.zoho.logs.logclient.v2.source;

import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.target.RoutingUnit;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSourceInternal extends LogSource {

  private static final Logger LOGGER = Logger.getLogger(LogSourceInternal.class.getName());
  private final RoutingUnit routingUnit;
  private LocalLoggingSource localLoggingSource;
  private ScheduledFuture localLoggingTerminationScheduler;

  /**
   * LogSourceInternal Constructor
   *
   * @param idKey the ProjectServiceLogTypeName.
   * @param routingUnit The RoutingUnit instance
   */
  public LogSourceInternal(ProjectServiceLogTypeNames idKey, RoutingUnit routingUnit) {
    super(idKey);
    subscribeForNotification();
    Objects.requireNonNull(routingUnit);
    this.routingUnit = routingUnit;
    localLoggingSource = configureLocalLoggingSourceIfNeeded(idKey);
  }

  @Override
  protected boolean log0(ZLMap map) throws IOException {
    // The field is read once into a local variable because the scheduled task can set it to null
    // at any time.
    LocalLoggingSource currentLocalSource = localLoggingSource;
    // A local copy is written only while the first health check is pending or dynamic config is
    // missing. Its result is ignored, and only the routing unit's answer is returned.
    if (currentLocalSource != null && (!AgentConfigManager.getFirstHealthCheckRequestStatus()
        || !AgentConfigManager.isAgentdynamicConfigAvailable())) {
        currentLocalSource.log0(map);
    }
    return routingUnit.offer(map);
  }

  @Override
  protected boolean processNotification() {
    AgentConfig.TransportMechanism newTransPortMechanism = AgentConfigManager.getTransportMechanism(idKey);
    // If the configured mechanism no longer matches the routing unit's, the unit is marked for
    // cleaning and this source is removed.
    if (!routingUnit.getTransportMechanism().equals(newTransPortMechanism)) {
      routingUnit.setCleaner(true);
      LogAPI.removeSource(idKey);
      return false;
    }
    return true;
  }

  @Override
  public void closeSource() {
    // Cancelling with false lets a termination task that is already running finish instead of
    // interrupting it.
    routingUnit.setCleaner(true);
    AgentDynamicConfigManager.removeFromConfigNotification(this);
    if (localLoggingTerminationScheduler != null) {
      localLoggingTerminationScheduler.cancel(false);
      localLoggingTerminationScheduler = null;
    }
    if (localLoggingSource != null) {
      LOGGER.log(Level.INFO,
          "Closing LogSourceInternal for Idkey - {0} with LOCAL LOGGING SOURCE - {1}", new Object[]{
              idKey, localLoggingSource.getIdkeyAsString()});
    }
  }

  /**
   * With dynamic config, a local source is created only for "application", or for
   * "javaapplication" on a SAS app server before the first health check. Without dynamic config,
   * one is always created. Any failure yields null.
   */
  private LocalLoggingSource configureLocalLoggingSourceIfNeeded(ProjectServiceLogTypeNames idKey) {
    try {
      if (AgentConfigManager.isAgentdynamicConfigAvailable()) {
        if (idKey.logTypeName.equals("application") || (idKey.logTypeName.equals("javaapplication")
            && AgentConfigManager.isSasAppServer()
            && !AgentConfigManager.getFirstHealthCheckRequestStatus())) {
          // The termination scheduler starts only in this branch, so a local source created
          // without dynamic config is never dropped by it.
          initLocalLoggingTerminationScheduler();
          LOGGER.log(Level.INFO, "creating locallogging object for -{0}", idKey);
          return new LocalLoggingSource(idKey);
        }
        return null;
      } else {
        LOGGER.log(Level.INFO, "creating locallogging object for -{0}", idKey);
        return new LocalLoggingSource(idKey);
      }
    } catch (Exception e) {
      //In case of configuring issue LocaLoggingSource we are swallowing that
      // exception to avoid logclient initialization failure.
      //In case of Local Logging Source initialization failure we may
      // miss any logs of that corresponding logtypeName
      return null;
    }
  }

  private void initLocalLoggingTerminationScheduler() {
    // After ten minutes the task sets the global health-check flag, which stops local copying for
    // every source, then drops this source's local logger.
    localLoggingTerminationScheduler = AgentScheduleManager.schedule(() -> {
      AgentConfigManager.setFirstHealthCheckRequestStatus(true);
      localLoggingSource = null;
      LOGGER.log(Level.INFO, "Terminated local logging after 10 mins");
    }, 10L, TimeUnit.MINUTES);

  }
}
