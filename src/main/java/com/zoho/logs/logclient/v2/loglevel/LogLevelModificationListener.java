/*
 * Applies temporary logger level changes from the agent's dynamic config to every logging
 * framework whose logger class is already loaded. Each change is stored in a table keyed by
 * framework and logger name, holding the level to restore and a task scheduled to restore it at
 * expiry. A later change to the same logger replaces the entry but keeps the first saved level, so
 * the final revert returns to the level in place before any change. Applying and reverting are
 * static synchronized, so they run one at a time.
 */
package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogLevelModificationListener extends ConfigNotifier {
    private static final Logger LOGGER = Logger.getLogger(LogLevelModificationListener.class.getName());
    /**
     * Rows are frameworks and columns are logger names, so each pair has at most one pending
     * revert.
     */
    private static final HashBasedTable<LoggingFrameWork, String, LogLevelModificationInfo> LOG_LEVEL_MODIFICATION = HashBasedTable.create();

    private static LogLevelModificationListener handler = null;

    public LogLevelModificationListener() {
        // Applies the config already present before subscribing, so the current settings take
        // effect at construction.
        processNotification();
        subscribeForNotification();
    }

    public static synchronized void modiyLogLevel(LoggingFrameWork lfw, String loggerName, String newLevel, long expireTimeInMS, Long requestedTime) {
        // For example, a request at 1000 with 60000 ms expires at 61000 and is skipped if the
        // current time is already past that.
        long expireBy = requestedTime + expireTimeInMS;
        boolean isDisabledOrIgnored = processIgnoreOrDisableConfigurationIfNeeded(lfw, loggerName, expireTimeInMS, requestedTime);
        // An expire time of -1 with no existing entry gives an expireBy one below the request
        // time, so nothing is applied once that time has passed.
        if(!isDisabledOrIgnored && DateTimeUtil.getCurrentTimeMillis() <= expireBy) {
            processLogLevelModification(lfw, loggerName, newLevel, requestedTime, expireBy);
        }
    }

    private static boolean processIgnoreOrDisableConfigurationIfNeeded(LoggingFrameWork lfw, String loggerName, long expireTimeInMS, long requestedTime) {

        if(getLogLevelModification().contains(lfw, loggerName)) {
            // The same request time means the same request delivered again, so it is ignored.
            if(getLogLevelModification().get(lfw, loggerName).getRequestedTime() == requestedTime) {
                return true;
            }

            else if(getLogLevelModification().get(lfw, loggerName).getRequestedTime() < requestedTime && expireTimeInMS == -1) {
                // A newer request with expire time -1 ends an active change early: its task is
                // cancelled and the saved level restored now.
                LogLevelModificationInfo modificationInfo = getLogLevelModification().get(lfw, loggerName);
                modificationInfo.future.cancel(false);
                revetLevelAndRemoveFromMap(lfw, loggerName, modificationInfo);
                return true;
            }
        }
        return false;
    }

    private static void processLogLevelModification(LoggingFrameWork lfw, String loggerName, String targetLevel, long requestedTime, long expireBy) {
        // Remaining time is measured from now, so a request handled late gets a shorter revert
        // delay.
        long expireIn = expireBy - DateTimeUtil.getCurrentTimeMillis();
        String defaultLevel = null;
        if(getLogLevelModification().contains(lfw, loggerName)) {
            LogLevelModificationInfo existingRequest = getLogLevelModification().get(lfw, loggerName);
            existingRequest.cancel();
            getLogLevelModification().remove(lfw, loggerName);
            // The older entry's saved level is kept, so stacked changes still revert to the level
            // before the first one.
            defaultLevel = existingRequest.getRevertLevel();
        }
        String currentLevel = lfw.getLevel(loggerName);
        if(defaultLevel == null) {
            defaultLevel = currentLevel;
        }
        // Levels are compared as the strings the framework handler returns; setting is skipped
        // when the name already matches.
        if(!currentLevel.equals(targetLevel)) {
            lfw.setLevel(loggerName, targetLevel);
            LOGGER.log(Level.INFO, "LogLevel modified to {0} for logger - {1} , logging frameWork - {2}", new Object[]{targetLevel, loggerName, lfw.name()});
        }
        // When the target equals the level to restore there is nothing to revert, so no entry or
        // task is created.
        if(!targetLevel.equals(defaultLevel)) {
            LogLevelModificationInfo modificationInfo = new LogLevelModificationInfo(defaultLevel, requestedTime, expireIn);
            // The future is attached before the entry goes into the table, so every entry in the
            // table has its task.
            modificationInfo.setFuture(scheduleAndGetFuture(lfw, loggerName, modificationInfo, expireIn));
            getLogLevelModification().put(lfw, loggerName, modificationInfo);
        }
    }

    private static ScheduledFuture<?> scheduleAndGetFuture(LoggingFrameWork lfw, String loggerName, LogLevelModificationInfo modificationInfo, long expireIn) {
        return AgentScheduleManager.schedule(() -> revetLevelAndRemoveFromMap(lfw, loggerName, modificationInfo), expireIn, TimeUnit.MILLISECONDS);
    }

    private static synchronized void revetLevelAndRemoveFromMap(LoggingFrameWork lfw, String loggerName, LogLevelModificationInfo modificationInfo) {
        // A task whose entry has since been replaced or removed finds a different or missing entry
        // and does nothing.
        if(getLogLevelModification().get(lfw, loggerName) != modificationInfo) {
            return;
        }
        LOGGER.log(Level.INFO, "LogLevel reverted to {0} for logger - {1} , logging frameWork - {2}", new Object[]{modificationInfo.getRevertLevel(), loggerName, lfw.name()});
        lfw.setLevel(loggerName, modificationInfo.getRevertLevel());
        getLogLevelModification().remove(lfw, loggerName);
    }

    @Override
    protected boolean processNotification() {
        // Runs only when the dynamic config holds at least one logger entry.
        if(AgentConfigManager.isAgentdynamicConfigAvailable() && AgentConfigManager.getAgentDynamicConfig().commonLogLevelModification != null && AgentConfigManager.getAgentDynamicConfig().commonLogLevelModification.size() > 0) {
            Set<Map.Entry<String, AgentDynamicConfig.ModificationInfo>> loggerNamesAndModificationInfo = AgentConfigManager.getAgentDynamicConfig().commonLogLevelModification.entrySet();
            LoggingFrameWork[] loggingFrameworks = LoggingFrameWork.values();
            for (Map.Entry<String, AgentDynamicConfig.ModificationInfo> entry : loggerNamesAndModificationInfo) {
                String logger = entry.getKey();
                AgentDynamicConfig.ModificationInfo modificationInfo = entry.getValue();
                for(int i = 0; i < loggingFrameworks.length; i++) {
                    if(loggingFrameworks[i].isInitialized()) {
                        // The config level is a JUL name and is converted to each framework's
                        // equivalent before it is applied.
                        modiyLogLevel(loggingFrameworks[i], logger, loggingFrameworks[i].getEquivalentLevel(modificationInfo.targetLevel), modificationInfo.expireTimeInMS, modificationInfo.logLevelModificationRequestedTime);
                    }
                }
            }
        }
        return true;
    }

    public static void init() {
        // Only the first call builds a listener, and its constructor applies the current config.
        if(handler == null) {
            handler = new LogLevelModificationListener();
        }
    }

    public static HashBasedTable<LoggingFrameWork, String, LogLevelModificationInfo> getLogLevelModification() {
        // Returns the live table itself, the same one the synchronized methods change.
        return LOG_LEVEL_MODIFICATION;
    }
}
