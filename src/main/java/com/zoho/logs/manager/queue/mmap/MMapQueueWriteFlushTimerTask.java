/*
 * Timer task that runs QueueManager.checkAndFlush through one shared instance from getInstance,
 * timing each run with DateTimeUtil.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueWriteFlushTimerTask extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(MMapQueueWriteFlushTimerTask.class.getName());
	private static MMapQueueWriteFlushTimerTask monitorInstance = null;

	public static MMapQueueWriteFlushTimerTask getInstance() {
		if (monitorInstance == null) {
			monitorInstance = new MMapQueueWriteFlushTimerTask();
		}
		return monitorInstance;
	}

	@Override
	public void run() {
		// The INFO completion line appears only when the flush took at least 1 ms. Any Exception
		// is logged, so the Timer thread keeps firing later runs.
		try {
			LOGGER.log(Level.FINE, "MMapQueueWriteFlushTimerTask Started");
			long start=DateTimeUtil.getCurrentTimeMillis();
			QueueManager.checkAndFlush();
			long  diff=DateTimeUtil.getCurrentTimeMillis()-start;
			if(diff>0)
			{
				LOGGER.log(Level.INFO, "MMapQueueWriteFlushTimerTask Completed in {0}.",diff);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while MMapQueueWriteFlushTimerTask  ", e);
		}
	}
}
