/*
 * Base for targets that write length-prefixed records into a compressed file stream and rotate the
 * file by size. open0 first checks disk usage and skips opening when usage is over the threshold.
 * Otherwise it builds a unique name and calls the subclass's open1 before getOutputStream, because
 * subclasses need the name to pick their file. The raw stream is then wrapped in the compression
 * stream and a DataOutputStream. Each send writes a 4-byte length followed by the payload and
 * rotates once the running total reaches the limit. rotate0 closes the stream and then lets the
 * subclass finish the file through rotate1.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileTarget extends Target {

	private static final Logger LOGGER = Logger.getLogger(FileTarget.class.getName());
	private static final AtomicInteger FILE_NAME_UNIQUE_GENERATOR = new AtomicInteger();
	/**
	 * Generated once per class load and combined with the counter, so file names stay distinct
	 * across processes and across targets within one.
	 */
	private static final String UUID_2 = UUID.randomUUID().toString().replace('-', '_');
	protected final AgentConfig.CompressionType compression;
	protected final long maxTotalSize;
	/**
	 * Static, so one flag covers all file targets. open0 sets it, and so does DiskFileTarget.ping.
	 */
	protected static boolean isDiskThresholdReached = false;
	protected String fileName;
	protected DataOutputStream outputStream;
	/**
	 * Counts payload bytes before compression; the 4-byte length prefixes are not included.
	 */
	protected long sizeWritten = 0;

	public FileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit, long maxTotalSize) {
		this(idKey, agentConfig, timeUnit.toMillis(rotationTime), maxTotalSize);
	}

	public FileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationIntervalInMillis, long maxTotalSize) {

		super(idKey, agentConfig, rotationIntervalInMillis);
		// The stored limit is the given size minus getMaxSizeSupported(), so rotation starts that
		// much earlier than the given size.
		this.maxTotalSize = maxTotalSize - getMaxSizeSupported();
		// The compression type is read per log type; valueOf throws IllegalArgumentException for a
		// name that is not a constant.
		compression = AgentConfig.CompressionType.valueOf(agentConfig.getString(idKey.logTypeName, "compression.type"));
	}

	@Override
	protected final void open0() throws IOException {
		isDiskThresholdReached = (IOUtil.getDiskUsagePercentage(AgentConfigManager.getLogsDir()) > agentConfig.getInt("disk.threshold.percentage"));
		// When usage is over the threshold, no stream is created, and send0 then drops logs
		// because the flag is set.
		if (isDiskThresholdReached) {
			return;
		}

		fileName = getFileName();
		open1();
		OutputStream targetOutputStream = getOutputStream(fileName);
		OutputStream wrappedStream = compression.wrapOutputStream(targetOutputStream);
		outputStream = new DataOutputStream(wrappedStream);
		sizeWritten = 0;
		LOGGER.log(Level.INFO, "creating file {0} for {1}.", new Object[] { fileName, this });
	}

	protected abstract void open1();

	protected String getFileName() {

		// For example, the name is idKey, the UUID and a counter value such as 0, joined by
		// underscores and followed by the compression extension.
		return idKey + "_" + UUID_2 + "_" + FILE_NAME_UNIQUE_GENERATOR.getAndIncrement() + "."
				+ compression.getExtension();
	}

	protected abstract OutputStream getOutputStream(String fileName) throws IOException;

	@Override
	protected boolean send0(byte[] bytes, ZLMap log) throws IOException {

		// Logs are dropped but true is returned, so they count as handled. The warning is
		// throttled to once per ten minutes per idKey.
		if (isDiskThresholdReached) {
			LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Disk Reached Its threashold percentage for logs."+" Threashold percentage : " + AgentConfigManager.AGENT_CONFIG.getInt("disk.threshold.percentage") + "%", idKey.toString()); // No I18N
			return true;
		}

		int dataLength = bytes.length;
		// This overload writes to outputStream without calling openIfNeeded, so the stream must
		// already be open.
		write(dataLength, bytes);
		sizeWritten += dataLength;

		// With a limit of 1000, 990 bytes already written and a 20-byte record, the total becomes
		// 1010 and the file rotates. A file can therefore pass the limit by up to one record.
		if (sizeWritten >= maxTotalSize) {
			rotate();
			cancelRotationTrigger();
		}
		return true;
	}

	protected boolean send0(byte[] log) throws IOException {

		if (isDiskThresholdReached) {
			LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Disk Reached Its threashold percentage for logs."+" Threashold percentage : " + AgentConfigManager.AGENT_CONFIG.getInt("disk.threshold.percentage") + "%", idKey.toString()); // No I18N
			return true;
		}

		// Unlike the ZLMap overload, this one opens a file first if needed.
		openIfNeeded();

		int logLength = log.length;
		write(logLength, log);
		sizeWritten += logLength;

		if (sizeWritten >= maxTotalSize) {
			rotate();
			cancelRotationTrigger();
		}
		return true;
	}

	private void write(int size, byte[] data) throws IOException {
		// writeInt writes a 4-byte big-endian length, so a reader can split the file back into
		// records.
		outputStream.writeInt(size);
		outputStream.write(data);
	}

	@Override
	protected final boolean rotate0() throws IOException {
		if (outputStream != null) {
			LOGGER.log(Level.INFO, "Rotating file {0} for {1}.", new Object[] { fileName, this });
			// The stream is closed before the fields are cleared, and fileName is cleared after
			// rotate1() so the subclass still sees its file.
			close();
			outputStream = null;
			isOpen = false;
			// rotate1 runs after the stream is closed but before fileName is cleared.
			rotate1();
			fileName = null;
			return true;
		}
		// When there is no open stream, rotation still counts as successful.
		return true;
	}

	protected abstract void rotate1();

	@Override
	public void flush() throws IOException {
		IOUtil.flush(outputStream);
	}

	@Override
	public void close() throws IOException {
		IOUtil.close(outputStream);
	}
}
