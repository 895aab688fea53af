/*
 * Runs QueueManager.checkAndRunCleaner once per scheduled run and logs start and end; getInstance
 * lazily creates one shared instance.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueCleanUpTimerTask extends TimerTask {
	
	private static final Logger LOGGER = Logger.getLogger(MMapQueueCleanUpTimerTask.class.getName());
	
	private static MMapQueueCleanUpTimerTask monitorInstance = null;
	
	public static MMapQueueCleanUpTimerTask getInstance() {
		if (monitorInstance == null) {
			monitorInstance = new MMapQueueCleanUpTimerTask();
		}
		return monitorInstance;
	}
	
	public void run() {
		// Catching here keeps an exception inside run; an escaping one would end the Timer's
		// thread and cancel its later tasks.
		try {
			LOGGER.log(Level.INFO,"MMapQueueCleanUpTimerTask Started");
			QueueManager.checkAndRunCleaner();
			LOGGER.log(Level.INFO,"MMapQueueCleanUpTimerTask Completed");
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while cleaning up MMapQueue ",e);
		}
	}

}
