/*
 * Starts each background task of the process on its own named MMLogTimer with a fixed delay and
 * period in milliseconds. Each task comes from its class's getInstance, and MMLogTimer may skip a
 * task based on configuration flags.
 */
package com.zoho.logs.multimaster.util;

import com.zoho.logs.manager.queue.mmap.MMapQueueMonitorTimerTask;
import com.zoho.logs.manager.queue.mmap.MMapQueueWriteFlushTimerTask;
import com.zoho.logs.manager.upload.FileUploadTimerTask;
import com.zoho.logs.multimaster.MMDataRemoverTimerTask;
import com.zoho.logs.multimaster.MMLogMetricsTimerTask;
import com.zoho.logs.multimaster.MMLogTypeSpecificDataCleanerTimerTask;
import com.zoho.logs.multimaster.MMMetricsDataUpdater;
import com.zoho.logs.multimaster.stats.MMServiceMetaDataCollectorTimerTask;
import com.zoho.logs.multimaster.stats.UDPCountStatsUpdaterTimerTask;

public class MultiMasterTimerTaskManager {

	public static void scheduleMMDataRemoverTimerTask() {
		// First run after 5 minutes, then every 2 hours.
		MMLogTimer.getInstance("MMDataRemoverTimerTask").schedule(MMDataRemoverTimerTask.getInstance(), (long) (5 * 60 * 1000), 2 * 60 * 60 * 1000L);
	}

	public static void scheduleMMMetricsTimerTask() {
		// First run after 5 minutes, then every 5 minutes.
		MMLogTimer.getInstance("MMMetricsDataUpdater").schedule(MMMetricsDataUpdater.getInstance(), (long) (5 * 60 * 1000), 5 * 60 * 1000L);
	}

	public static void scheduleMMLogTypeSpecificDataCleanerTimerTask() {
		// First run after 5 minutes, then hourly.
		MMLogTimer.getInstance("MMLogTypeSpecificDataCleanerTimerTask").schedule(MMLogTypeSpecificDataCleanerTimerTask.getInstance(), (long) (5 * 60 * 1000), 60 * 60 * 1000L);
	}

    public static void scheduleFailedFileUploadTimerTask(String logServerURLWithProtocol,String failedLogsDir) {
        // First run after 10 seconds, then every 10 minutes; MMLogTimer skips it unless the log
        // server grid is enabled, because it matches on the task's class name FileUploadTimerTask.
        MMLogTimer.getInstance("FailedFileUploadTimerTask").schedule(FileUploadTimerTask.getInstance(failedLogsDir), 10000, 10 * 60 * 1000L);
    }

	public static void scheduleMMServiceMetaDataCollectorTimerTask() {
		// First run after 1 minute, then hourly; skipped unless the log server grid is enabled.
		MMLogTimer.getInstance("MMServiceMetaDataCollectorTimerTask").schedule(MMServiceMetaDataCollectorTimerTask.getInstance(),(long) (60 * 1000),60 * 60 * 1000L);
	}

	public static void scheduleMMLogMetricsTimerTask() {
		// First run after 15 minutes, then every 15 minutes.
		MMLogTimer.getInstance("MMLogMetricsTimerTask").schedule(MMLogMetricsTimerTask.getInstance(), (long) (15 * 60 * 1000), 15 * 60 *1000L);
	}

	public static void scheduleMMapQueueMonitorTimerTask() {
		// First run after 5 minutes, then every 10 minutes.
		MMLogTimer.getInstance("MMapQueueMonitorTimerTask").schedule(MMapQueueMonitorTimerTask.getInstance(), (long) (5 * 60 * 1000), 10 * 60 * 1000L);
	}

	public static void scheduleMMapQueueWriteFlushTimerTask() {
		// Runs every 5 seconds, the shortest period here.
		MMLogTimer.getInstance("MMapQueueWriteFlushTimerTask").schedule(MMapQueueWriteFlushTimerTask.getInstance(), 5000, 5000);
	}

	public static void scheduleUDPCountStatsUpdaterTimerTask() {
		// First run after 2 minutes, then every 2 minutes.
		MMLogTimer.getInstance("UDPCountStatsUpdaterTimerTask").schedule(UDPCountStatsUpdaterTimerTask.getInstance(), (long) (2 * 60 * 1000), 2 * 60 * 1000L);
	}
}
