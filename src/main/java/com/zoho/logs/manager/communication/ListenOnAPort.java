package com.zoho.logs.manager.communication;

import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens one port: checks the options, then starts the port's worker threads and its boss threads.
 * Threads that read data are named "<operation type>:<port>-<n>" with n from 1 (workers on TCP and
 * TLS ports, bosses on UDP ports); the queue and writer executor of a thread are picked by that
 * name. Bosses of TCP and TLS ports only accept and are named "<operation type>-boss:<port>-<n>".
 */
public class ListenOnAPort {

    private static final Logger LOGGER = Logger.getLogger(ListenOnAPort.class.getName());

    private final PortOptions portOptions;

    public ListenOnAPort(PortOptions portOptions) {
        this.portOptions = portOptions;
    }

    /**
     * A null factory starts plain threads.
     */
    public void start(ThreadFactory threadFactory) throws Exception {
        portOptions.checkValues();
        ThreadFactory factory = threadFactory == null ? Thread::new : threadFactory;
        PortOperation portOperation = new PortOperation(portOptions);
        String type = portOperation.getOperationType();
        for (int i = 0; i < portOptions.getNumOfWorkerThreads(); i++) {
            startThread(factory, portOperation.getConnectionWorker(i), type + ":" + portOptions.getPort() + "-" + (i + 1));
        }
        String bossPrefix = portOperation.isUDPConnectionProcessor() ? type : type + "-boss";
        for (int i = 0; i < portOptions.getNumOfBossThreads(); i++) {
            startThread(factory, new ConnectionBoss(portOperation), bossPrefix + ":" + portOptions.getPort() + "-" + (i + 1));
        }
        LOGGER.log(Level.INFO, "Started {0} boss and {1} worker threads for {2}", new Object[]{portOptions.getNumOfBossThreads(), portOptions.getNumOfWorkerThreads(), portOptions.getDisplayStr()});
    }

    private static void startThread(ThreadFactory factory, Runnable runnable, String name) {
        Thread thread = factory.newThread(runnable);
        thread.setName(name);
        thread.start();
    }
}
