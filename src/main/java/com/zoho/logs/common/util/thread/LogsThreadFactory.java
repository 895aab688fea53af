package com.zoho.logs.common.util.thread;

import com.zoho.logs.common.thread.LogsUncaughtExceptionHandler;

import java.util.concurrent.ThreadFactory;

/**
 * 
 * {@link LogsThreadFactory} - Default Thread factory that assigns uncaught exception handler
 */
public class LogsThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        // Each thread gets its own handler instance; the other thread settings stay at the Thread
        // defaults.
        Thread t = new Thread(r);
        t.setUncaughtExceptionHandler(new LogsUncaughtExceptionHandler());
        return t;
    }
}
