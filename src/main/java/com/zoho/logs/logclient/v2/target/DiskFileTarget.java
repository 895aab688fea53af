/*
 * Writes log batches into files under the upload directory and hands each file to FileUploadAPI.
 * The FileTarget base chooses the file name, and open1 then registers the new file with an
 * argument of -1L. On rotation, after the base class has closed the stream, rotate1 registers the
 * same file again with the current time. ping measures disk usage on the logs directory and sets
 * the static threshold flag that every FileTarget checks before writing. It also refreshes one
 * static gauge, which is shared by all instances and reports usage as a percentage of the
 * configured threshold.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class DiskFileTarget extends FileTarget {
	private static final String LOGS_DIR = FileUploadAPI.FULL_UPLOAD_DIR;
	protected File currentFile;

	private static Gauge<Long> diskThresholdGauge;
	/**
	 * Static and volatile so that the single registered gauge returns whatever value any instance
	 * computed last, whichever thread computed it.
	 */
	private static volatile long diskThresholdPercentage;

	public DiskFileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit,
			long maxTotalSize) {

		super(idKey, agentConfig, rotationTime, timeUnit, maxTotalSize);
		registerDiskThresholdMetrics();
	}

	public DiskFileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationIntervalInMillis,
			long maxTotalSize) {

		super(idKey, agentConfig, rotationIntervalInMillis, maxTotalSize);
		registerDiskThresholdMetrics();
	}

	@Override
	protected void open1() {
		// fileName is already set here, because FileTarget.open0 assigns it before calling open1.
		currentFile = new File(LOGS_DIR, fileName);
		currentFile.getParentFile().mkdirs();
		FileUploadAPI.addFileEntry(currentFile, -1L);
	}

	@Override
	protected OutputStream getOutputStream(String fileName) throws FileNotFoundException {
		// The fileName argument is not used; the stream appends to currentFile, which open1 set.
		return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(currentFile, true)));
	}

	@Override
	protected void rotate1() {
		if (currentFile != null) {
			// This runs after FileTarget.rotate0 has closed the stream, so the file is complete
			// when it is registered again.
			FileUploadAPI.addFileEntry(currentFile, DateTimeUtil.getCurrentTimeMillis());
			currentFile = null;
		}
	}

	@Override
	public int retryTimeInSec() {
		return 45;
	}

	@Override
	protected boolean ping() throws IOException {
		int diskUsage = IOUtil.getDiskUsagePercentage(AgentConfigManager.getLogsDir());

		setDiskThresholdMetricGauge(diskUsage);

		// A strict greater-than: with a threshold of 90, usage of exactly 90 still passes. The
		// flag is static in FileTarget, so it also stops writes in every other file target.
		isDiskThresholdReached = diskUsage > agentConfig.getInt("disk.threshold.percentage");

		if (isDiskThresholdReached)
			return false;
		return true;
	}

	protected void registerDiskThresholdMetrics() {
		// The gauge is built and registered only by the first instance. Later instances reach the
		// same static value through setDiskThresholdMetricGauge.
		if (diskThresholdGauge == null) {
			diskThresholdGauge = setDiskThresholdMetricGauge(
					IOUtil.getDiskUsagePercentage(AgentConfigManager.getLogsDir()));
			AgentMetricsRegistry.registerOrReRegister("Target",
					this.getClass().getSimpleName(), "Disk Threshold Usage",
					Collections.emptyMap(), diskThresholdGauge);
		}
	}

	protected Gauge<Long> setDiskThresholdMetricGauge(int diskUsage) {
		// Usage is a percentage of the threshold, not of the disk. For example, 45% used with a
		// threshold of 90 gives 50. The gauge returns the latest value set, truncated to long.
		float percentageReached = ((float) diskUsage
				/ (float) agentConfig.getInt("disk.threshold.percentage")) * 100;
		diskThresholdPercentage = (long) percentageReached;
		// Each call replaces the field with a new lambda, but every lambda reads the same static
		// field, so the gauge that was registered stays current.
		diskThresholdGauge = () -> diskThresholdPercentage;
		return diskThresholdGauge;
	}

}
