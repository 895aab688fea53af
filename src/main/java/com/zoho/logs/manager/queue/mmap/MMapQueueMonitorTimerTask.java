/*
 * TimerTask that, on each scheduled run, asks QueueManager to check and run its cleaner and logs
 * start and completion; getInstance hands out one shared task object.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueMonitorTimerTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(MMapQueueMonitorTimerTask.class.getName());
    private static MMapQueueMonitorTimerTask monitorInstance = null;


    /**
     * Creates the task on the first call and returns that same object on later calls.
     */
    public static MMapQueueMonitorTimerTask getInstance() {
        if (monitorInstance == null) {
            monitorInstance = new MMapQueueMonitorTimerTask();
        }
        return monitorInstance;
    }


    @Override
    public void run() {
        try {
            LOGGER.log(Level.INFO, "MMapQueueMonitorTimerTask Started");
            QueueManager.checkAndRunCleaner();
            LOGGER.log(Level.INFO, "MMapQueueMonitorTimerTask Completed");

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while monitoring MMapQueue ", e);
        }
    }


}
