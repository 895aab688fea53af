/*
 * Sends log calls through a shared "ONDEMAND_SEARCH_LOGGER" whose only handler is ZLoggerHandler.
 * Each call packs the caller's logger and a new Throwable into the parameters, so the handler can
 * re-log on that logger with the caller's class and method. Each call turns the thread-local
 * search flag off for its duration and restores the previous value in finally.
 */
package com.zoho.logs.logclient.util.logging;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OnDemandSearchLogger {

    private static Logger logger;

    /**
     * The logger is created once under the class lock; parent handlers are turned off so records
     * reach only ZLoggerHandler.
     */
    private static Logger getInstance() {
        if (logger == null) {
            synchronized (OnDemandSearchLogger.class) {
                if (logger == null) {
                    Logger tempLogger = Logger.getLogger("ONDEMAND_SEARCH_LOGGER");
                    tempLogger.setUseParentHandlers(false);
                    tempLogger.addHandler(new ZLoggerHandler());
                    logger = tempLogger;
                }
            }
        }
        return logger;
    }

    public static void log(Logger logger, Level level, String msg) {
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            // Here logger is the parameter, not the static field; the order Throwable, then
            // Logger, is the shape ZLoggerHandler reads from the end of the array.
            getInstance().log(level, msg, new Object[]{new Throwable(), logger});
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }

    public static void log(Logger logger, Level level, String msg, Exception e) {
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            getInstance().log(level, msg, new Object[]{new Throwable(), logger, e});
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }

    public static void log(Logger logger, Level level, String msg, Object[] args) {
        Object[] argsNew = new Object[3];
        argsNew[0] = args;
        argsNew[argsNew.length - 2] = new Throwable();
        argsNew[argsNew.length - 1] = logger;
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            getInstance().log(level, msg, argsNew);
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }

    public static void log(Logger logger, Level level, String msg, Object args) {
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            // The single argument is wrapped in a one-element array so it takes the same
            // three-slot shape as the Object[] overload.
            getInstance().log(level, msg, new Object[]{new Object[]{args}, new Throwable(), logger});
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }
}
