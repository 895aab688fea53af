/*
 * A Timer whose schedule skips some tasks, chosen by their simple class name, when MMLogConf flags
 * disable them, and wraps every other task so that an exception from run is logged. This matters
 * because an uncaught exception in a TimerTask ends the Timer's thread and stops all later runs.
 */
package com.zoho.logs.multimaster.util;

import com.zoho.logs.multimaster.MMLogConf;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMLogTimer extends Timer {
	private static final Logger LOGGER = Logger.getLogger(MMLogTimer.class.getName());

	/**
	 * Read at each run, so a second schedule on the same timer would make earlier wrappers run the
	 * newer task.
	 */
	private TimerTask actualTask;

	public MMLogTimer(String timerName) {
		super(timerName);
	}

	/**
	 * Each call makes a new Timer with its own thread.
	 */
	public static MMLogTimer getInstance(String timerName) {
		return new MMLogTimer(timerName);
	}

	@Override
	public void schedule(final TimerTask task, final long delay, long interval) {
		String timerTaskName = task.getClass().getSimpleName();
		// The match is on the exact simple class name, not the timer name passed in.
		if ((timerTaskName.equals("FileUploadTimerTask") || timerTaskName.equals("MMServiceMetaDataCollectorTimerTask")) && !MMLogConf.isLogServerGridEnabled()) {
			LOGGER.log(Level.INFO, "Skipped {0} Scheduler", timerTaskName);
			return;
		}
		if (timerTaskName.equals("MMLogUploadScheduler") && !MMLogConf.isLogsUploadNeeded()) {
			LOGGER.log(Level.INFO, "Skipped {0} Scheduler", timerTaskName);
			return;
		}
		LOGGER.log(Level.INFO, "MultiMaster {0} Scheduler has been successfully updated.", timerTaskName);
		actualTask = task;
		super.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					actualTask.run();
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception uncaught in TimerTask,", e);
				}
			}
		}, delay, interval);
	}
}
