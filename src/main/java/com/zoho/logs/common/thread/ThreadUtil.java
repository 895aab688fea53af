/*
 * Makes named thread factories: Guava's builder lets a LogsThreadFactory create each thread, then
 * sets its name and daemon flag.
 */
package com.zoho.logs.common.thread;

import com.zoho.logs.common.util.thread.LogsThreadFactory;
import com.zoho.logs.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public class ThreadUtil {
    /**
     * Threads are named poolName-0, poolName-1, ... and log their uncaught exceptions.
     */
    public static ThreadFactory getThreadPoolFactory(String poolName, boolean daemon) {
        // Each factory built here numbers its threads from 0 on its own counter.
        return new ThreadFactoryBuilder().setNameFormat(poolName + "-%d").setDaemon(daemon).setThreadFactory(new LogsThreadFactory()).build();
    }
}
