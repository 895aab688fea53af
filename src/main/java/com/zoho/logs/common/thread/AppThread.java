package com.zoho.logs.common.thread;

/**
 * A thread whose uncaught exceptions are logged by {@link LogsUncaughtExceptionHandler}.
 */
public class AppThread extends Thread {
    public AppThread() {
        setUncaughtExceptionHandler(new LogsUncaughtExceptionHandler());
    }
}
