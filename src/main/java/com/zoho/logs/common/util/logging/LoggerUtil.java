/*
 * Rate-limits log messages by a key the caller chooses, so a message reaches its target Logger at
 * most once per interval for that key. The one-minute and ten-minute methods are shortcuts over
 * the millisecond form. Each logPerXMillis overload first asks isLogNeededNow, which keeps a
 * timestamp per key in a shared map. It then sends the message to a relay logger whose only
 * handler, LogPerMinLogHandler, unpacks the appended Throwable and target Logger and logs again on
 * that target. The parameter layout built here must match what the handler reads.
 */
package com.zoho.logs.common.util.logging;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {
    private static final Logger LOGGER = Logger.getLogger(LoggerUtil.class.getName());
    private static StackTraceElement dummyStackElement;
    private static int defaultStackElementDepth = 2;
    private static final Logger LOG_PER_INTERVAL_LOGGER = Logger.getLogger("LOG_PER_INTERVAL_LOGGER");
    private static Map<String, Long> loggerMap;

    static {
        // Parent handlers are turned off so relay records show up only through the target logger,
        // not also through the root handlers.
        LOG_PER_INTERVAL_LOGGER.setUseParentHandlers(false);
        LOG_PER_INTERVAL_LOGGER.addHandler(new LogPerMinLogHandler());
        dummyStackElement = new StackTraceElement(LoggerUtil.class.getName(), "logPerMinute", "LoggerUtil.java", 0);
        loggerMap = new HashMap<>();
    }

    public static void logPerXMillis(Logger logger, Level level, String msg, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // A new Throwable captures the caller's stack, so the handler can report the real
                // calling method rather than this class.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Throwable(), logger});
            }
            finally {
                // This runs in finally, so the key does not stay set on this thread if logging
                // throws.
                LogClientThreadLocal.clearLoggerKey();
            }
            // The size check runs only after a message was actually logged.
            clearMapIfNeeded();
        }
    }

    public static void logPerXMillis(Logger logger, Level level, String msg, Exception e, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The Exception goes last so the handler can tell this layout apart, because its
                // last element is not a Logger.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Throwable(), logger, e});
            }
            finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            clearMapIfNeeded();
        }
    }

    public static void logPerXMillis(Logger logger, Level level, String msg, Object[] args, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            // This copy adds two slots: args of length 3 becomes length 5, with the Throwable at
            // index 3 and the Logger at index 4. args must not be null, since Arrays.copyOf throws
            // on null.
            Object[] loggerArgs = Arrays.copyOf(args, args.length + 2, Object[].class);
            loggerArgs[loggerArgs.length - 2] = new Throwable();
            loggerArgs[loggerArgs.length - 1] = logger;
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                LOG_PER_INTERVAL_LOGGER.log(level, msg, loggerArgs);
            }
            finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            clearMapIfNeeded();
        }
    }

    public static void logPerXMillis(Logger logger, Level level, String msg, Object args, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The single argument comes first, so the handler strips the trailing pair and
                // passes it on as a one-element array.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{args, new Throwable(), logger});
            }
            finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            clearMapIfNeeded();
        }
    }

    public static void logPerMinute(Logger logger, Level level, String msg, String loggerKey) {
        logPerXMillis(logger, level, msg, loggerKey, 1 * 60 * 1000);
    }

    public static void logPerMinute(Logger logger, Level level, String msg, Exception e, String loggerKey) {
        logPerXMillis(logger, level, msg, e, loggerKey, 1 * 60 * 1000);
    }

    public static void logPerMinute(Logger logger, Level level, String msg, Object[] args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 1 * 60 * 1000);
    }

    public static void logPerMinute(Logger logger, Level level, String msg, Object args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 1 * 60 * 1000);
    }

    public static void logPerTenMinutes(Logger logger, Level level, String msg, String loggerKey) {
        logPerXMillis(logger, level, msg, loggerKey, 10 * 60 * 1000);
    }

    public static void logPerTenMinutes(Logger logger, Level level, String msg, Exception e, String loggerKey) {
        logPerXMillis(logger, level, msg, e, loggerKey, 10 * 60 * 1000);
    }

    public static void logPerTenMinutes(Logger logger, Level level, String msg, Object[] args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 10 * 60 * 1000);
    }

    public static void logPerTenMinutes(Logger logger, Level level, String msg, Object args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 10 * 60 * 1000);
    }

    /**
     * It is synchronized so that reading and updating a key's timestamp happen as one step across
     * threads. If the target logger would drop this level, it returns false without touching the
     * map, so the interval is not used up. The comparison is strict: with a 60000 ms interval and
     * a last log at 1000, a call at 61000 is refused and one at 61001 passes.
     */
    private static synchronized boolean isLogNeededNow(String loggerKey, Logger logger, Level level, long intervalInMillis) {
        if (!logger.isLoggable(level)) {
            return false;
        }
        // The first use of a key always logs and starts its interval.
        if (!loggerMap.containsKey(loggerKey)) {
            loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
            return true;
        }

        long lastLoggedTime = loggerMap.get(loggerKey);
        if (DateUtil.getCurrentTimeMillis() - lastLoggedTime > intervalInMillis) {
            loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
            return true;
        }

        return false;
    }

    private static synchronized void clearMapIfNeeded() {
        // Clearing removes every key, so each key may log again on its next call whatever its
        // interval.
        if (loggerMap.size() > 1000) {
            loggerMap.clear();
        }
    }

    public static Logger getConsoleLogger() {
        return Logger.getLogger("Console");
    }
    
    /**
     * Waits until toString is called to turn the bytes into a String, then caches the result; the
     * conversion uses the platform default charset.
     */
    public static class StringByteArrayWrapper
    {
        String str;
        byte[] ba;
        
        public StringByteArrayWrapper(byte[] ba)
        {
            this.ba = ba;
        }
        
        @Override
        public String toString()
        {
            if(str == null)
            {
                /** can try replacing this with any optimized byte[] -> String */
                str = new String(ba);
            }
            return str;
        }
    }
}
