package com.zoho.logs.logclient.util.logging;

import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rate-limited logging: a message with a given key is written at most once per interval, through
 * the caller's own logger.
 */
public class LoggerUtil {

    /**
     * Records pass through ZLoggerHandler, which re-logs them on the caller's logger. With parent
     * handlers on, the root handlers would also receive them a second time.
     */
    private static final Logger LOG_PER_INTERVAL_LOGGER = Logger.getLogger("LOG_PER_INTERVAL_LOGGER");

    static {
        LOG_PER_INTERVAL_LOGGER.setUseParentHandlers(false);
        LOG_PER_INTERVAL_LOGGER.addHandler(new ZLoggerHandler());

    }


    /**
     * Key under which the warning about a null loggerKey is itself rate-limited.
     */
    private static final String NULL_IN_LOGGER_KEY = "NULL_IN_LOGGER_KEY";

    /**
     * Holds last-logged times for every interval other than exactly one or ten minutes. All such
     * intervals share it, so one key used with both 5000 and 30000 ms has a single timestamp.
     */
    private static final Cache<String, Long> X_MIN_LOGGER_CACHE = CaffeineCacheManager
            .createCacheForStringKey(new CaffeineCacheManager.CacheName(LoggerUtil.class, "xMinLoggerCache"), 1000);

    /**
     * Expires entries after a minute, matching the interval it serves, so an expired key simply
     * logs again.
     */
    private static final Cache<String, Long> ONE_MIN_LOGGER_CACHE = CaffeineCacheManager
            .createCacheForStringKey(new CaffeineCacheManager.CacheName(LoggerUtil.class, "oneMinLoggerCache"), 1, TimeUnit.MINUTES);

    private static final Cache<String, Long> TEN_MIN_LOGGER_CACHE = CaffeineCacheManager
            .createCacheForStringKey(new CaffeineCacheManager.CacheName(LoggerUtil.class, "tenMinLoggerCache"), 10, TimeUnit.MINUTES);

    /**
     * Logs with a unique key only once per the specified interval
     *
     * @param logger           Logger to be used
     * @param level            Log level
     * @param msg              Msg
     * @param loggerKey        Unique key that specifies a log message uniquely
     * @param intervalInMillis Interval in millis
     */
    public static void logPerXMillis(Logger logger, Level level, String msg, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The Throwable records this call site, and the Logger must be the last parameter,
                // because ZLoggerHandler depends on this [Throwable, Logger] layout. The key is
                // set on the thread only for the log call and is cleared in finally even if
                // logging throws.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Throwable(), logger});
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
        }
    }


    /**
     * Logs with a unique key only once per the specified interval
     *
     * @param logger           Logger to be used
     * @param level            Log level
     * @param msg              Msg
     * @param e                Exception to log
     * @param loggerKey        Unique key that specifies a log message uniquely
     * @param intervalInMillis Interval in millis
     */
    public static void logPerXMillis(Logger logger, Level level, String msg, Exception e, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // Layout [Throwable, Logger, Exception]: an Exception in last place selects
                // ZLoggerHandler's exception branch.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Throwable(), logger, e});
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
        }
    }

    /**
     * Logs with a unique key only once per the specified interval
     *
     * @param logger           Logger to be used
     * @param level            Log level
     * @param msg              Msg
     * @param args             Msg formatter arguments
     * @param loggerKey        Unique key that specifies a log message uniquely
     * @param intervalInMillis Interval in millis
     */
    public static void logPerXMillis(Logger logger, Level level, String msg, Object[] args, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            // Layout [args, Throwable, Logger]. The handler unwraps index 0 back into the format
            // arguments.
            Object[] argsNew = new Object[3];
            argsNew[0] = args;
            argsNew[argsNew.length - 2] = new Throwable();
            argsNew[argsNew.length - 1] = logger;
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                LOG_PER_INTERVAL_LOGGER.log(level, msg, argsNew);
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
        }
    }

    /**
     * Logs with a unique key only once per the specified interval
     *
     * @param logger           Logger to be used
     * @param level            Log level
     * @param msg              Msg
     * @param args             Msg formatter argument
     * @param loggerKey        Unique key that specifies a log message uniquely
     * @param intervalInMillis Interval in millis
     */
    public static void logPerXMillis(Logger logger, Level level, String msg, Object args, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The single argument is wrapped in an array so the handler unwraps it the same
                // way as the Object[] form.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Object[]{args}, new Throwable(), logger});
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
        }
    }

    /**
     * Logs with a unique key only once per minute
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerMinute(Logger logger, Level level, String msg, String loggerKey) {
        logPerXMillis(logger, level, msg, loggerKey, 60000);
    }

    /**
     * Logs with a unique key only once per minute
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param e         Exception to log
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerMinute(Logger logger, Level level, String msg, Exception e, String loggerKey) {
        logPerXMillis(logger, level, msg, e, loggerKey, 60000);
    }

    /**
     * Logs with a unique key only once per minute
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param args      Msg formatter arguments
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerMinute(Logger logger, Level level, String msg, Object[] args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 60000);
    }

    /**
     * Logs with a unique key only once per minute
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param args      Msg formatter argument
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerMinute(Logger logger, Level level, String msg, Object args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 60000);
    }

    /**
     * Logs with a unique key only once per ten minutes
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerTenMinutes(Logger logger, Level level, String msg, String loggerKey) {
        logPerXMillis(logger, level, msg, loggerKey, 600000);
    }

    /**
     * Logs with a unique key only once per ten minutes
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param e         Exception to log
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerTenMinutes(Logger logger, Level level, String msg, Exception e, String loggerKey) {
        logPerXMillis(logger, level, msg, e, loggerKey, 600000);
    }

    /**
     * Logs with a unique key only once per ten minutes
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param args      Msg formatter arguments
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerTenMinutes(Logger logger, Level level, String msg, Object[] args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 600000);
    }

    /**
     * Logs with a unique key only once per ten minutes
     *
     * @param logger    Logger to be used
     * @param level     Log level
     * @param msg       Msg
     * @param args      Msg formatter argument
     * @param loggerKey unique key that specifies a log message uniquely
     */
    public static void logPerTenMinutes(Logger logger, Level level, String msg, Object args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 600000);
    }

    public static boolean isLogNeededNow(String loggerKey, Logger logger, Level level, long intervalInMillis) {
        // Checked before the cache, so a level that would not be logged does not use up the
        // interval.
        if (logger == null || level == null || !logger.isLoggable(level)) {
            return false;
        }
        // The warning uses a fixed non-null key, so this recursion stops after one level.
        if (loggerKey == null) {
            LogException logException = new LogException(LogException.LogErrorCodes.NULL_IN_LOGGER_KEY, "Invalid or empty loggerKey: " + loggerKey);
            logPerXMillis(logger, Level.WARNING, "Invalid loggerKey received", logException, NULL_IN_LOGGER_KEY, intervalInMillis);
            return false;
        }
        long currentTime = DateUtil.getCurrentTimeMillis();

        Cache<String, Long> selectedCache = getCacheForInterval(intervalInMillis);

        Long lastLoggedTime = selectedCache.getIfPresent(loggerKey);
        // With interval 60000 and a last log at 1000, a call at 61000 is suppressed, while one at
        // 61001 logs and records 61001.
        if (lastLoggedTime != null && currentTime - lastLoggedTime <= intervalInMillis) {
            return false;
        }

        // Only a call that logs moves the timestamp; suppressed calls leave the window where it
        // started.
        selectedCache.put(loggerKey, currentTime);
        return true;
    }

    private static Cache<String, Long> getCacheForInterval(long intervalInMillis) {
        // Exact match only, so 59999 goes to the shared cache.
        if (intervalInMillis == 60000) {
            return ONE_MIN_LOGGER_CACHE;
        } else if (intervalInMillis == 600000) {
            return TEN_MIN_LOGGER_CACHE;
        } else {
            return X_MIN_LOGGER_CACHE;
        }
    }

    public static Logger getConsoleLogger() {
        return Logger.getLogger("Console");
    }

    /**
     * Decodes the bytes with the platform default charset on the first toString and returns the
     * cached string afterwards.
     */
    public static class StringByteArrayWrapper {
        String string;
        byte[] bytes;

        public StringByteArrayWrapper(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            if (string == null) {
                string = new String(bytes);
            }
            return string;
        }
    }

}
