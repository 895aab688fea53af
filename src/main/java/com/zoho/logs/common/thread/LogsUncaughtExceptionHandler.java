package com.zoho.logs.common.thread;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs what a thread dies of, with the thread's name.
 */
public class LogsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = Logger.getLogger(LogsUncaughtExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOGGER.log(Level.SEVERE, "Uncaught exception in thread " + t.getName(), e);
    }
}
