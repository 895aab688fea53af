/*
 * Runs one write cycle for a LogWriterRegistry each time write() is called. The cycle re-reads the
 * registry's current writer, resends any failed data the registry holds, polls the queue, and
 * substitutes a dummy packet after a quiet period. processQueueData then either flushes and
 * rotates on an empty poll, or formats, writes and rotates, and merges the write and rotate
 * statuses into the value passed to updateWriteStatus. On a failure the writer is closed, the data
 * is saved as failed data when isLBQueue is true, and handleRetry either starts the swap or retry
 * through LogWriterHandlerUtil or closes the writer and log manager. A RESET_QUEUE_META exception
 * is rethrown to the caller without closing the log manager.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.writer.LogWriter;

import java.nio.channels.ClosedSelectorException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriterProcessor {
  private static final  Logger LOGGER =Logger.getLogger(LogWriterProcessor.class.getName());
	private LogWriterRegistry writerReg;
	private LogWriterHandler writerHandler;
	/**
	 * Refreshed from writerReg at the start of write() and after failed data is processed, because
	 * a swap can change which writer is active.
	 */
	private LogWriter logWriter;
	private String uniqueKey;
	/**
	 * Holds the last value computed by getStatus.
	 */
	private int status;

	LogWriterProcessor(LogWriterHandler writerHandler, LogWriterRegistry logRegistry) {
		this.writerReg =  logRegistry;
		this.logWriter = this.writerReg.getLogWriter();
		this.writerHandler = writerHandler;
	}

	public void write() throws Exception {
		logWriter = writerReg.getLogWriter();
		uniqueKey = logWriter.getUniqueKey();
		try {
			// A stop request or a closed registry throws LOG_MANAGER_CLOSED, which the catch below
			// handles like any other failure by closing the writer and the log manager. When a
			// stop was requested, isWriterThreadToBeStopped has already closed the registry and
			// the writer itself.
			if (isWriterThreadToBeStopped(writerReg) || writerReg.isClosed()) {
				LOGGER.log(Level.INFO, "LogManager is stopped, so throwing Exception");
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CLOSED, "LogManager is stopped, going to remove from executor");
			}
			// Writing is skipped only while the primary is retrying and the secondaries are
			// closed, and status 0 is reported in that case.
			if (!isWritable()) {
				logWriter.getLogManager().getLogManagerProperties().updateWriteStatus(0);
				return;
			}
			byte[] logData;
			// Failed data is handled before the queue is polled, so data from an earlier failure
			// goes out ahead of newer queued data.
			logData = writerReg.getFailedLogData(Boolean.TRUE);
			String lmUniqueKey = logWriter.getLogManager().getLogHeaderConf().getUniqueKey();
			if (logData != null && logData.length > 0) {
				LOGGER.log(Level.FINE, "Processing Failed data Data:{0,e}  UK:{1}", new Object[]{logData, uniqueKey});
				processQueueData(logData, lmUniqueKey);
				// logData is cleared so that the queue is still polled in this same call. The
				// writer is re-read because processing the failed data may have swapped writers.
				logData = null;
				logWriter = writerReg.getLogWriter();
			}
			LOGGER.log(Level.FINE, "LogData before Polling:{0,e} UK:{1}", new Object[]{logData, uniqueKey});

			if (logData == null && writerReg.getQueue() != null) {
				logData = writerReg.getQueue().poll(lmUniqueKey);
			}
			LOGGER.log(Level.FINE, "Queue: {0} LogData after Polling:{1,e} UK:{2}", new Object[]{writerReg.getQueue(), logData, uniqueKey});
			if (isDummyPacketNeededToBeSent(logData)) {
				writerReg.setLastDummyPacketSentTime(System.currentTimeMillis());
				LOGGER.log(Level.FINER, "Sending dummy packets to writer  {0}..", new Object[]{uniqueKey});
				logData = logWriter.getDummyPacket();
			}
			LOGGER.log(Level.FINE, "LogData before processQueueData:{0,e} UK:{1}", new Object[]{logData, uniqueKey});
			// When neither the queue nor the dummy check supplied data, logData is still null
			// here, so processQueueData only flushes and rotates and returns 0.
			int msgStatus = processQueueData(logData, lmUniqueKey);
			logWriter.getLogManager().getLogManagerProperties().updateWriteStatus(msgStatus);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to write due to "+uniqueKey , e);
			// RESET_QUEUE_META comes from processQueueData after it has already closed the writer
			// and called handleRetry, so here the exception is only rethrown.
			if (!isResetQueueMetaException(e)) {
				closeWriterAndLogManager(writerReg, logWriter, e);
			}
			throw e;
		}
	}

	private boolean isResetQueueMetaException(Exception e) {
		return e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META);
	}

	// A dummy packet is sent when nothing was sent or polled for more than 8 seconds
	private boolean isDummyPacketNeededToBeSent(byte[] logData) {
		return logData == null && System.currentTimeMillis() - writerReg.getLastDummyPacketSentTime() > 8000 && System.currentTimeMillis() - writerReg.getLastMessageSentTime() > 8000;
	}

	private boolean isWritable() {
		return !writerReg.isPrimaryWriterRetrying() || !writerReg.isSecondaryWriterClosed();
	}

	private boolean isWriterThreadToBeStopped(LogWriterRegistry writerReg) {
		if (!writerHandler.isStopWriting()) {
			return false;
		}
		// This check has a side effect: when a stop has been requested, it marks the registry
		// closed and closes the writer before returning true.
		LOGGER.log(Level.INFO, "Writer thread stop called for {0}", logWriter.getUniqueKey());
		closeRegistryAndWriter(logWriter, writerReg, null);
		LOGGER.log(Level.INFO, "Writer Thread, Going to break {0}, QueueSize is {1}", new Object[]{uniqueKey, writerReg.getQueueSize()});
		return true;
	}

	/**
	 * Returns 0 on an empty poll, the merged write and rotate status on success, and 1 after a
	 * failure whose data was saved as failed data.
	 */
	private int processQueueData(byte[] logData,String uniqKey) throws Exception {
		byte[] unFormattedLogData = logData;
		try {
			if (logData == null) {
				LogWriterHandlerUtil.flushIfNeeded(logWriter, writerReg);
				LogWriterHandlerUtil.rotateIfNeeded(logWriter, writerReg);
				return 0;
			}
			checkQueueSize();
			return writeDataAndRotate(logData, uniqKey);
		}
		catch (Exception e) {
			// Socket-channel errors add an INFO line and still reach the SEVERE branch below; only
			// HOST_PORT_MODIFIED skips that branch.
			if (isSocketChannelException(e)) {
				LOGGER.log(Level.INFO, "(Unharmful) Unable to write log message for {0} due to ClosedSelectorException||ChannelNotReady", logWriter.getUniqueKey());
			}
			if (isHostPortModifiedException(e)) {
				LOGGER.log(Level.INFO, "Host Port Modified");
			}
			else {
				LOGGER.log(Level.SEVERE, "Unable to write log message for " + logWriter.getUniqueKey() + " due to ", e);
				LOGGER.log(Level.INFO, "Write failed to put logData {0,e}", new LoggerUtil.StringByteArrayWrapper(LogWriter.getBytes(unFormattedLogData)));
			}
			// The order matters: the writer is closed and the unformatted data is stored in the
			// registry before handleRetry starts the swap or retry.
			LogWriterHandlerUtil.closeLogWriter(logWriter,e);
			boolean addedToFailedData = handleFailedData(unFormattedLogData);
			handleRetry(e);
			// Data that could not be saved, because isLBQueue is false, leads to status 0 and
			// RESET_QUEUE_META, which write() rethrows without closing the log manager.
			if (!addedToFailedData) {
				logWriter.getLogManager().getLogManagerProperties().updateWriteStatus(0);
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META, "Reset MMAP Queue Meta");
			}
			return 1;
		}
	}

	private boolean isHostPortModifiedException(Exception e) {
		return e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.HOST_PORT_MODIFIED);
	}

	/**
	 * Only when isLBQueue is true is the raw, unformatted record kept in the registry so that
	 * write() can resend it.
	 */
	private boolean handleFailedData(byte[] unFormattedLogData) {
		if (logWriter.getLogManager().isLBQueue()) {
			writerReg.setFailedLogData(unFormattedLogData);
			return true;
		}
		return false;
	}

	/**
	 * A record that fails to format is dropped. The error is logged and 0 is returned, without
	 * closing the writer or starting a retry.
	 */
	private int writeDataAndRotate(byte[] logData, String uniqKey) throws Exception {
		try {
			logData = LogManager.formatData(logWriter, logData);
			LOGGER.log(Level.FINE, "LogData after formatting:{0,e} UK:{1}", new Object[]{logData, uniqueKey});
		} catch (Exception formatExcep) {
			LOGGER.log(Level.INFO, "Exception while formatting data for " + logWriter.getUniqueKey() + " due to ", formatExcep);
			LOGGER.log(Level.INFO, "<<Format Error for {0},{1,e} ", new Object[]{logWriter.getLogManager().getLogType(), new LoggerUtil.StringByteArrayWrapper(logData)});
			return 0;
		}
		int writeStatus = writeData(logData, uniqKey);
		int rotateStatus = LogWriterHandlerUtil.rotateIfNeeded(logWriter, writerReg);
		return getStatus(writeStatus, rotateStatus);
	}

	// Status 2 from either the write or the rotation takes precedence
	private int getStatus(int writeStatus, int rotateStatus) {
		// For example, write 1 with rotate 2 gives 2, while write 1 with rotate 3 gives 1. The
		// rotate status matters only when it is 2.
		if(writeStatus == 2 || rotateStatus == 2) {
			status = 2;
		} else{
			status = writeStatus;
		}

		return status;
	}

	/**
	 * Matches ClosedSelectorException, or a LogException whose code is CHANNEL_NOT_READY or
	 * SOCKET_BUFFERSIZE_NOT_AVAILABLE.
	 */
	private boolean isSocketChannelException(Exception e) {
		return e instanceof ClosedSelectorException
				|| e instanceof LogException && ( ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY) || e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.SOCKET_BUFFERSIZE_NOT_AVAILABLE));
	}

	private int writeData(byte[] logData, String uniqKey) throws Exception {
		int writeStatus = 1;
		try {
			long startTime = DateTimeUtil.getCurrentTimeMillis();
			writeStatus = logWriter.writeLogData(logData, uniqKey);
			long endTime = DateTimeUtil.getCurrentTimeMillis();
			// A zero-length record is still written, but it is neither counted nor allowed to
			// update the last-message time, which the dummy-packet check reads.
			if(logData.length != 0) {
        writerReg.getLogWriterStats().incrementWriterLogCount(startTime, endTime);
				writerReg.setLastMessageSentTime(DateTimeUtil.getCurrentTimeMillis());
			} else {
				LOGGER.log(Level.FINE, "LogData received:{0,e} UK:{1}", new Object[]{logData, uniqueKey});
			}
			// Runs after every write, but flushIfNeeded only flushes once the configured interval
			// has passed.
			LogWriterHandlerUtil.flushIfNeeded(logWriter, writerReg);
		}catch(Exception e) {
			// On FILE_NOT_FOUND the writer is reopened and a new header is required. The current
			// record is then written again to the reopened writer.
			if(e instanceof LogException && ((LogException) e).getErrorCode().equals(LogException.LogErrorCodes.FILE_NOT_FOUND)) {
				LOGGER.log(Level.INFO, "Unable to write log message due to FileNotFound for " + logWriter.getUniqueKey(), e);
				logWriter.close();
				logWriter.open();
				logWriter.setHeaderWritten(false);
				// The second write is not caught here, so its failure propagates to
				// processQueueData's failure path.
				writeStatus = logWriter.writeLogData(logData, uniqKey);
			}
			else {
				throw e;
			}
		}
		return writeStatus;
	}

	/**
	 * These checks apply only while secondary writers are configured but not yet enabled. A queue
	 * at or over its maximum threshold (only when isLBQueue is true), or a failed-data queue at or
	 * over its threshold, throws. For example, a threshold of 1000 with a size of 1000 throws.
	 * processQueueData treats this as a write failure, which leads through handleRetry to a swap.
	 */
	private void checkQueueSize() throws Exception {
		if (logWriter.getLogManager().isLBQueue() && writerReg.isSecondayWritersConfigured() && !writerReg.isSecondaryWritersEnabled()) {
			if (writerReg.getQueueSize() >= writerReg.getQueueMaxThreshold()) {
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.QUEUE_SIZE_REACHED_MAX_THRESHOLD, "Writer thread " + logWriter.getUniqueKey() + ", queue size reached its maximum threshold " + writerReg.getQueueMaxThreshold() + " thus throwing exception to enable secondary writer");
			}
		}
		if (writerReg.isSecondayWritersConfigured() && !writerReg.isSecondaryWritersEnabled()) {
			if (writerReg.getFailedLogDataQueueSize() >= writerReg.getFailedLogQueueMaxThreshold()) {
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.FAILED_QUEUE_REACHED_MAX_THRESHOLD, "Writer thread " + logWriter.getUniqueKey() + ",Failed queue size reached its maximum threshold " + writerReg.getFailedLogQueueMaxThreshold() + " thus throwing exception to enable secondary writer");
			}
		}
	}

	/**
	 * Without retry support, the writer and the log manager are closed. Otherwise a LogException's
	 * error code is stored on the registry before secondaryWriterRetries runs.
	 */
	private void handleRetry(Exception e) throws Exception {
		if (!logWriter.isRetrySupported()) {
			LOGGER.log(Level.INFO, "LogWriter {0} - has no retry support thus closing writer and logmanager", logWriter.getUniqueKey());
			closeWriterAndLogManager(writerReg, logWriter, e);
			return;
		}
		if (e instanceof LogException) {
			writerReg.setErrorCode(((LogException) e).getErrorCode());
		}
		LOGGER.log(Level.INFO, "Retry support available for {0}", logWriter.getUniqueKey());
		LOGGER.log(Level.INFO, "Retry Called due to exception while writing for {0}", logWriter.getUniqueKey());
		LogWriterHandlerUtil.secondaryWriterRetries(writerHandler, logWriter, writerReg);
	}

	/**
	 * While the primary is retrying, only the secondaries are closed and the log manager keeps
	 * running. Otherwise the registry is closed with its writer and the log manager is stopped.
	 * Errors are logged and never thrown, and a null ex is logged as the case where the retry time
	 * was exceeded.
	 */
	public static void closeWriterAndLogManager(LogWriterRegistry writerReg, LogWriter logWriter, Exception ex)  {
		try {
			if (writerReg.isPrimaryWriterRetrying()) {
				writerReg.closeSecondaryWriters();
				return;
			}
			if (ex == null) {
				LOGGER.log(Level.INFO, "Retry time exceeds , thus closing logwriter {0}", logWriter.getUniqueKey());
			}
			closeRegistryAndWriter(logWriter, writerReg, ex);
			logWriter.getLogManager().stopLogManager(writerReg);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while closing LogManager Resources", e);
		}
	}
	/**
	 * setClosed runs before close, so log() stops enqueueing even if closing the writer throws.
	 */
	private static void closeRegistryAndWriter(LogWriter writer, LogWriterRegistry writerRegistry, Exception ex) {
		try {
			boolean isException = ex != null;
			LOGGER.log(Level.INFO, "Close Called for Writer {0}-{1} isException {2}", new Object[]{writer.getName(), writer.getUniqueKey(),isException});
			writerRegistry.setClosed();
			if (isException) {
				writer.close(ex);
			}
			else {
				writer.close();
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while closing the writer " + writer.getUniqueKey(), e);
		}
	}

}
