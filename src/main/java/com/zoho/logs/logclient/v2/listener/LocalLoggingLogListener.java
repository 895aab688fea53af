/*
 * Mirrors a log type's messages into a local logger for a limited time when the dynamic agent
 * config asks for it. processNotification compares the requested time in config with the last one
 * applied and, when it is newer, calls enableLocalLogging, which sets the enabled flag and
 * schedules a task that clears it after the expiry. While enabled, onMessage writes each non-empty
 * map to a lazily fetched local logger. The flag, timer and logger are shared with that scheduled
 * task, which changes them under the listener's lock.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.common.date.DurationUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocalLoggingLogListener extends LogListenerInternal {

    private static final Logger LOGGER = Logger.getLogger(LocalLoggingLogListener.class.getName());

    public LocalLoggingLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
        subscribeForNotification();
        // Field initializers run before this body, so processNotification sees enabled as false
        // and an applied time of 0, and any request already present in config is acted on at
        // construction.
        processNotification();
    }

    private boolean enabled = false;
    private ScheduledFuture<?> future = null;
    private Logger localLogger = null;
    private long localLoggingEnabledTime = 0;

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        if(enabled && log != null && log.size() != 0) {
            Logger localLogger = getLocalLogger(idKey);
            if (localLogger != null) {
                localLogger.log(Level.SEVERE, "", (Object) log);
            }
        }
        return false;
    }

    private Logger getLocalLogger(ProjectServiceLogTypeNames idKey) {
        if(localLogger == null) {
            try {
                // A failed lookup leaves the field null, so this message is skipped and the next
                // message retries the lookup.
                localLogger = LocalLoggingManager.getLogger(idKey);
            } catch (IOException e) { }
        }
        return localLogger;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return null;
    }

    @Override
    public int order() {
        return 900;
    }

    public synchronized void enableLocalLogging(long expireTimeInMS) {
        enabled = true;

        if (future != null) {
            future.cancel(false);
            future = null;
        }
        // The one-slot array lets the task see its own future; if a later call has replaced it,
        // the stale task returns without disabling logging.
        final ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
        task[0] = future = AgentScheduleManager.schedule(() -> {
            synchronized (LocalLoggingLogListener.this) {
                if (future != task[0]) {
                    return;
                }
                enabled = false;
                future = null;
                localLogger = null;
                LOGGER.log(Level.INFO, "Local logging reverted for - {0} logtype", idKey.logTypeName);
            }
        }, expireTimeInMS, TimeUnit.MILLISECONDS);
        LOGGER.log(Level.INFO, "Local logging enabled for - {0} logtype for {1}", new Object[] {idKey.logTypeName, DurationUtil.humanReadable(expireTimeInMS)});
    }

    @Override
    protected boolean processNotification() {
        try {
            // An expiry of -1, either global or for this log type, turns off logging that is
            // currently on and cancels its timer.
            if (enabled && (AgentConfigManager.getAgentDynamicConfig().expireTimeInMS == -1 || AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).expireTimeInMS == -1)) {
                enabled = false;
                future.cancel(false);
                return true;
            }

            // Per-log-type requests are checked first, and a global request is applied only when
            // the per-type time is not newer. Example: with an applied time of 0 and a per-type
            // time of 5000, logging is enabled with the per-type expiry and 5000 is recorded, so
            // the same notification arriving again does nothing.
            if (localLoggingEnabledTime < AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).localLoggingRequestedTime) {
                localLoggingEnabledTime = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).localLoggingRequestedTime;
                enableLocalLogging(AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).expireTimeInMS);
            } else if (localLoggingEnabledTime < AgentConfigManager.getAgentDynamicConfig().localLoggingRequestedTime) {
                    localLoggingEnabledTime = AgentConfigManager.getAgentDynamicConfig().localLoggingRequestedTime;
                    enableLocalLogging(AgentConfigManager.getAgentDynamicConfig().expireTimeInMS);
            }
        } catch (Exception ex) {
            //just to continue the listener in case of any bug.
        }
        return true;
    }

}
