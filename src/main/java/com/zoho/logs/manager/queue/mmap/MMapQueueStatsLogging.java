/*
 * Timer task whose run asks QueueManager to log the mmap queue statistics. getInstance creates one
 * shared instance on its first call and returns that instance afterwards.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueStatsLogging extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(MMapQueueStatsLogging.class.getName());
	private static MMapQueueStatsLogging monitorInstance = null;

	public static MMapQueueStatsLogging getInstance() {
		if (monitorInstance == null) {
			monitorInstance = new MMapQueueStatsLogging();
		}
		return monitorInstance;
	}

	/**
	 * Every Exception is caught and logged at INFO, so the Timer thread, which an uncaught
	 * exception would end, keeps running.
	 */
	@Override
	public void run() {
		try {
			LOGGER.log(Level.FINE, "MMapQueueStatsLogging Started");
			QueueManager.loggingMmapqueueStats();
			LOGGER.log(Level.FINE, "MMapQueueStatsLogging Completed");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while logging data to mmapqueue stats", e);
		}
	}
}
