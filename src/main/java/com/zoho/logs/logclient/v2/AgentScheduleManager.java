/*
 * Owns one shared scheduled thread pool for agent background work and a shutdown hook that flushes
 * metrics. Every task passes through safeRun, which logs and swallows exceptions. This matters for
 * fixed-delay tasks, because the executor stops repeating a task after an exception. Pool size
 * comes from AgentConfigManager when the class is loaded.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.thread.AppScheduledThreadPoolExecutor;
import com.zoho.logs.common.thread.ThreadUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentScheduleManager {


    private static final Logger LOGGER = Logger.getLogger(AgentScheduleManager.class.getName());


    /**
     * Read once at class initialisation, so later config changes do not resize the pool.
     */
    private static final int POOL_SIZE = AgentConfigManager.getAgentExecutorSize();
    private static final String POOL_NAME = "ZLogsAgent";
    private static final ScheduledThreadPoolExecutor EXECUTOR = new AppScheduledThreadPoolExecutor(AgentScheduleManager.POOL_NAME, AgentScheduleManager.POOL_SIZE, ThreadUtil.getThreadPoolFactory(AgentScheduleManager.POOL_NAME, true));


    static {
        // The hook runs the metrics work on its own thread, so it finishes before the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Send metrics to the server if it is available
                safeRun(LogAPI::sendMetrics);
                // Each metrics step is wrapped on its own, so if sending fails, updateStats still
                // runs.
                safeRun(AgentMetrics::updateStats);
                LogAPI.printNonEmptyQueueMetrics();
                LOGGER.log(Level.INFO, "Shutdown hook called");
            }
        });
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        // Because safeRun swallows exceptions, the returned future completes normally and get()
        // returns null even when the task threw.
        return EXECUTOR.schedule(() -> safeRun(runnable), delay, timeUnit);
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(() -> safeRun(runnable));
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Without this wrapper, one thrown exception would cancel every later run of the repeating
        // command.
        return schedule0(() -> safeRun(command), initialDelay, delay, unit);
    }

    private static ScheduledFuture<?> schedule0(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return EXECUTOR.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    private static void safeRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception caught while excecuting scheduler. Runnable Info - " + runnable, e);
        }
    }

}
