/*
 * Decides for each incoming log record whether it is dropped because its log type is arriving too
 * fast, and counts the drops and can log them locally. onMessage calls isThresholdReached, which
 * marks a per-log-type EWMA throttler. For application log types, once throttling is engaged, the
 * decision narrows to the record's class, method and line through the sent throttler's drop map:
 * the first hit on a dropped line is only tagged, and later hits are dropped. Loggers whose level
 * was recently modified are never dropped per line, using a static cache of revert times that
 * processNotification refreshes from dynamic config. Thread-local flags remember a throttled
 * message so the next kept one in that thread is tagged.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.MutableTuple;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationInfo;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationListener;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.throttling.ClassMethodNamesLineNo;
import com.zoho.logs.logclient.v2.throttling.EWMALogThrottler;
import com.zoho.logs.logclient.v2.throttling.EWMASentThrottler;
import com.zoho.logs.logclient.v2.throttling.TopMessageCounterManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThrottlingLogListener extends LogListenerInternal {
    private static final Logger LOGGER = Logger.getLogger(ThrottlingLogListener.class.getName());
    private static final String METHOD = "method";
    private static final String THROWABLE = "throwable";
    private static final String LINE_NO = "line_no";

    private static final String MESSAGE="message";
    private static final String CLASS_NAME="class_name";
    private static final String LOGGER_NAME="logger_name";
    /**
     * Incremented once per dropped record, after optional local logging; if that logging throws,
     * the increment is skipped.
     */
    private Counter throttledLogCounter;
    /**
     * Shared by all instances: maps a logger name to the time in millis until which per-line
     * dropping is skipped for it, or -1 when no level modification matched. Entries expire 25
     * minutes after write, after which the next lookup rescans the modification table.
     */
    private static Cache<String, Long> throttledLogsVsRevertTimeCache = CacheFactory.newCache(new CacheName(ThrottlingLogListener.class,
                    "ThrottledAndLogLevelChangedCache")).
            expireAfterWrite(25, TimeUnit.MINUTES).build();

    public ThrottlingLogListener(ProjectServiceLogTypeNames id) {
        super(id);
        throttledLogCounter = AgentMetricsRegistry.getOrAddCounter(
                "MessageDrop", "Throttling", "count",
                Collections.singletonMap("id" , id),
                false);
        // A five-minute EWMA throttler is created only when getThrottler finds none for this log
        // type; isThrottlingEngaged relies on one being registered.
        if(EWMALogThrottler.getThrottler(id.logTypeName) == null){
            EWMALogThrottler.fiveMinuteEWMAThrottler(id.logTypeName);
        }
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames projectServiceLogTypeNames, ZLMap record) {
        boolean isThresholdReached = isThresholdReached(projectServiceLogTypeNames.logTypeName, record);
        if(isThresholdReached) {
            try {
                if (AgentConfigManager.AGENT_CONFIG.getBoolean("throttled.logs.local.logging")) {
                    LocalLoggingManager.logLocally("ThrottledLogs", projectServiceLogTypeNames, record);
                }
                throttledLogCounter.inc();
            }
            catch(Exception e)
            {
                LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Exception while writing throttled log messsages" + e, "Throttling Logs Exception" + projectServiceLogTypeNames.toString());
            }
        }
        return isThresholdReached;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames projectServiceLogTypeNames, ZLMap log) {
        // No shortening is done here; null is returned for every record.
        return null;
    }

    @Override
    public int order() {
        return -1000;
    }

    /**
     * Runs only when a top-message cache exists for the log type and the record has class, method
     * and message; a missing line_no counts as 0. The counter for that class/method/line is
     * incremented and its sample is overwritten with the latest message. Any exception, such as a
     * non-String class name, is logged at WARNING and never reaches the caller.
     */
    private void incrementMessageCountForLog(String logTypeName, ZLMap record) {
        try {
            if (TopMessageCounterManager.getLogsCache(logTypeName) != null) {
                Object classNameObj = record.get(CLASS_NAME);
                Object methodObj = record.get(METHOD);
                Object messageObj = record.get(MESSAGE);

                if (classNameObj != null && methodObj != null && messageObj != null) {
                    int lineNo = getOrDefaultLineNo(record, 0);
                    MutableTuple<Counter, String> counterVsSampleMessage = TopMessageCounterManager.getLogsCache(logTypeName).get(new ClassMethodNamesLineNo((String) classNameObj, (String) methodObj, lineNo));
                    counterVsSampleMessage.getT1().inc();
                    counterVsSampleMessage.setT2(String.valueOf(messageObj));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Exception in incrementing message count", e);
        }
    }

    /**
     * This method checks whether the messages coming for particular logic identified by
     * classname ,methodname and lineno are throttled. Messages for a logic gets throttled and reverted back
     * based on their incoming rate
     */
    private boolean isThresholdReachedForLine(String logTypeName, ZLMap message){
        // Records lacking class and method, or lacking both message and throwable, are never
        // dropped per line.
        if (message.contains(CLASS_NAME) && message.contains(METHOD) && (message.contains(MESSAGE) || message.contains(THROWABLE))) {
            try {
                EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logTypeName);
                // A missing or not yet initialized sent throttler keeps the record.
                if(sentThrottler == null || !sentThrottler.isThrottlerInitialized){
                    return false;
                }
                String className = (String)message.get(CLASS_NAME);
                int lineNo = getOrDefaultLineNo(message, 0);
                String methodName = (String)(message.get(METHOD));

                ClassMethodNamesLineNo classMethodNamesLineNo = new ClassMethodNamesLineNo(className, methodName, lineNo);
                // Lines not in the drop map are kept; while sample collection is switched on and
                // the counter table exists, that line's counter is incremented.
                if(!sentThrottler.dropMap.containsKey(classMethodNamesLineNo)) {
                    if(sentThrottler.isSampleMapNeedToBePopulated.get() && sentThrottler.classMethodNameLineNoVsCounter != null){
                        Counter lineLogThrottler = sentThrottler.classMethodNameLineNoVsCounter.get(new ClassMethodNamesLineNo(className, methodName, lineNo));
                        lineLogThrottler.inc();
                    }
                    return false;
                }
                return populateDropMapInfoOrThrottleLogs(logTypeName, message, sentThrottler, classMethodNamesLineNo);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "Unable to get throttler values", e);
                return false;
            }
        }
        return false;
    }

    /**
     * If we find the complete {class name method name and line no } combination in the drop map, means that messages
     * in that line has to be throttled, provided they have {class name method name and message} and {class name method name and throwable}. In that case , messages in that line no are dropped and updated in the db.
     */
    private boolean populateDropMapInfoOrThrottleLogs(String logTypeName, ZLMap message, EWMASentThrottler sentThrottler, ClassMethodNamesLineNo classMethodNamesLineNo) {
        // A logger whose level modification is still active keeps all its records, even on a line
        // in the drop map.
        if(message.contains(LOGGER_NAME) && isLogLevelChangedForParticularLogger((String)message.get(LOGGER_NAME)))
        {
            return false;
        }
        EWMASentThrottler.DropMapInfo dropMapInfo = sentThrottler.dropMap.get(classMethodNamesLineNo);
        // Two-stage rule: the first record seen for a dropped line sets the mark, is tagged
        // "marked_for_throttling" and kept; every later record on that line is dropped.
        if(dropMapInfo.isLoggerMarkedForThrottling)
        {
            // Only the first dropped record stores a sample, cut to 255 characters, and queues the
            // key in valuesToBeUpdatedInDB; isValuesPresent stops the key from being queued again.
            if(!dropMapInfo.isValuesPresent) {
                LOGGER.log(Level.INFO, "Message {0} is throttled for logtype {1}. Messages with class {2} and lineno {3} will be throttled until incoming rate is reduced.", new Object[]{message, logTypeName, classMethodNamesLineNo.getClassName(),classMethodNamesLineNo.getLineNo()});
                String logMessage = getMessageOrThrowable(message);
                dropMapInfo.setSampleMessage(StringUtil.getFirstNCharacters(logMessage, 255));
                dropMapInfo.isValuesPresent = true;
                sentThrottler.valuesToBeUpdatedInDB.add(classMethodNamesLineNo);
            }
            return true;
        }

        dropMapInfo.isLoggerMarkedForThrottling = true;
        Util.appendTagToMessage(message, "marked_for_throttling");
        return false;

    }

    /**
     * The message wins over the throwable; both are cast to String, so another type throws, and
     * isThresholdReachedForLine catches it and keeps the record.
     */
    private String getMessageOrThrowable(ZLMap message) {
        Object messageObj = message.get(MESSAGE);
        if(messageObj != null)
        {
            return (String) messageObj;
        }
        return (String)message.get(THROWABLE);
    }

    /**
     * line_no must hold an Integer, since the cast unboxes it; any other type throws, and every
     * caller catches that.
     */
    private int getOrDefaultLineNo(ZLMap message, int defaultVal)
    {
        Object lineNoObj = message.get(LINE_NO);
        if(lineNoObj != null)
        {
            return (int) lineNoObj;
        }
        return defaultVal;
    }

    private boolean isThrottlingEngaged(String logTypeName)
    {
        // Assumes a throttler is registered; a missing one throws, and isThresholdReached catches
        // it and returns false.
        return EWMALogThrottler.getThrottler(logTypeName).isThrottlingEngaged();
    }

    private boolean isThresholdReached(String logTypeName, ZLMap message) {
        boolean isThresholdReached = false;

        try {
            if (EWMALogThrottler.isApplicationLogType(logTypeName)) {
                if (TopMessageCounterManager.isCountEnabled(logTypeName)) {
                    incrementMessageCountForLog(logTypeName, message);
                }
                // Every record of the type is marked on the rate meter before the engaged check,
                // so dropped records still count toward the incoming rate.
                EWMALogThrottler.getThrottler(logTypeName).mark();
                isThresholdReached = isThrottlingEngaged(logTypeName);
                if (isThresholdReached) {
                    // Once the type-level throttler is engaged, the per-line decision replaces it,
                    // and only records that will be kept are marked on the sent throttler.
                    isThresholdReached = isThresholdReachedForLine(logTypeName, message);
                    EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logTypeName);
                    if (sentThrottler != null && !isThresholdReached) {
                        sentThrottler.mark();
                    }
                }
                // Throttled records set the thread's previous-throttled flag, and the
                // once-per-thread flag the first time.
                if (isThresholdReached) {
                    LogClientThreadLocal.setIsPreviousMessageThrottled(true);
                    if (!LogClientThreadLocal.isMessageThrottledInThread()) {
                        LogClientThreadLocal.setMessageThrottledInThread(true);
                    }
                } else if (LogClientThreadLocal.isPreviousMessageThrottled()) {
                    Util.appendTagToMessage(message, "throttled_in_thread");
                    LogClientThreadLocal.setIsPreviousMessageThrottled(false);
                }
            } else if (AgentConfigManager.isThrottlingEnabled(logTypeName)) {
                EWMALogThrottler.getThrottler(logTypeName).mark();
                isThresholdReached = isThrottlingEngaged(logTypeName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to get throttler values", e);
        }
        return isThresholdReached;
    }

    /**
     * A cached entry answers directly; the -1 sentinel never exceeds the current time, so it means
     * not changed.
     */
    private boolean isLogLevelChangedForParticularLogger(String loggerName) {
        Long revertTimeOfLogger = throttledLogsVsRevertTimeCache.getIfPresent(loggerName);
        if(revertTimeOfLogger != null)
        {
            return revertTimeOfLogger > DateTimeUtil.getCurrentTimeMillis();
        }
        Long maxExpireByInMillis = null;
        HashBasedTable<LoggingFrameWork, String, LogLevelModificationInfo> logLevelModificationInfoTable = LogLevelModificationListener.getLogLevelModification();
        // Prefix match: a modification on a package name covers every logger under it, and the
        // latest expiry across all frameworks wins. Example: requested at 1,000,000 ms with
        // expiresIn 300,000 gives 1,300,000.
        for (String loggerOrPackageNames : logLevelModificationInfoTable.columnKeySet()) {
            if (loggerName.startsWith(loggerOrPackageNames)) {
                for (LoggingFrameWork rowKey : logLevelModificationInfoTable.column(loggerOrPackageNames).keySet()) {
                    long expireByInMillis = (logLevelModificationInfoTable.get(rowKey, loggerOrPackageNames).expiresIn + logLevelModificationInfoTable.get(rowKey, loggerOrPackageNames).getRequestedTime());
                    if (maxExpireByInMillis == null || maxExpireByInMillis < expireByInMillis) {
                        maxExpireByInMillis = expireByInMillis;
                    }
                }
            }
        }

        if(maxExpireByInMillis == null)
        {
            // A miss is cached as -1, so the table is not rescanned for this logger until the
            // entry expires or processNotification rewrites it.
            throttledLogsVsRevertTimeCache.put(loggerName, -1L);
            return false;
        }
        setRevertTimeOfThrottledLog(loggerName, maxExpireByInMillis);
        return maxExpireByInMillis > DateTimeUtil.getCurrentTimeMillis();
    }

    @Override
    protected boolean processNotification() {
        // Walks only loggers already cached, refreshing their revert times from the dynamic
        // config's level modifications.
        Set<String> throttledLogsNames = throttledLogsVsRevertTimeCache.asMap().keySet();
        for(String throttledLog : throttledLogsNames)
        {
            // Starts from the cached value, which may be -1, and raises it to any later expiry of
            // a matching prefix; with no match the value is written back unchanged.
            long maxExpireTime = throttledLogsVsRevertTimeCache.getIfPresent(throttledLog);
            if(AgentConfigManager.getAgentDynamicConfig().logLevelModification != null && AgentConfigManager.getAgentDynamicConfig().logLevelModification.size() > 0)
            {
                Set<Map.Entry<String, Map<String, AgentDynamicConfig.ModificationInfo>>> logLevelModifications = AgentConfigManager.getAgentDynamicConfig().logLevelModification.entrySet();
                for(Map.Entry<String, Map<String, AgentDynamicConfig.ModificationInfo>> logLevelModification : logLevelModifications)
                {
                    Set<Map.Entry<String, AgentDynamicConfig.ModificationInfo>> loggerNameAndModificationInfo = logLevelModification.getValue().entrySet();
                    for(Map.Entry<String, AgentDynamicConfig.ModificationInfo> entry : loggerNameAndModificationInfo)
                    {
                        String logger = entry.getKey();
                        if(throttledLog.startsWith(logger))
                        {
                            AgentDynamicConfig.ModificationInfo modificationInfo = entry.getValue();
                            if(modificationInfo.expireTimeInMS+modificationInfo.logLevelModificationRequestedTime > maxExpireTime)
                            {
                                maxExpireTime = modificationInfo.expireTimeInMS+modificationInfo.logLevelModificationRequestedTime;
                            }
                        }
                    }
                }
            }
            setRevertTimeOfThrottledLog(throttledLog, maxExpireTime);
        }
        // Always reports success.
        return true;
    }

    private void setRevertTimeOfThrottledLog(String throttledLog, long maxExpireTime)
    {
        // Caps the stored revert time at 600,000 ms (ten minutes) from now. Example: now 1,000,000
        // and expiry 2,000,000 stores 1,600,000, while an expiry of 1,200,000 is stored as is.
        throttledLogsVsRevertTimeCache.put(throttledLog, (maxExpireTime > DateTimeUtil.getCurrentTimeMillis()+600000L) ? DateTimeUtil.getCurrentTimeMillis()+600000L: maxExpireTime);
    }
}
