/*
 * Holds the state of one writer chain: the primary writer, the writer in use, the queue, the
 * failed-record queue, failover flags and timestamps. enableSecondaryWriters moves currentWriter
 * down the primary's secondaries after a failure, and enablePrimaryWriter returns it to the
 * primary. Both methods, and closeSecondaryWriters, are synchronized, so failure reports and the
 * switch back to the primary do not interleave. Failed records are kept first in, first out in an
 * unbounded blocking queue.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.stats.LogWriterStats;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One writer chain of a LogManager: the primary writer, its secondaries (the writer in use after
 * a failure until the primary is reopened), its queue and the records whose write failed.
 */
public class LogWriterRegistry {

	private final LogWriter primaryWriter;
	/**
	 * Volatile because getLogWriter reads it without the lock while the synchronized methods swap
	 * it.
	 */
	private volatile LogWriter currentWriter;
	private final LogQueue queue;
	/**
	 * Unbounded, so offer in setFailedLogData always succeeds; the configured threshold is only
	 * reported by getFailedLogQueueMaxThreshold, not enforced here.
	 */
	private final LinkedBlockingQueue<byte[]> failedLogData = new LinkedBlockingQueue<>();
	private final LogWriterStats logWriterStats;
	private LogWriterProcessor logWriterProcessor;
	private volatile boolean closed;
	private volatile boolean secondaryWritersEnabled;
	private volatile boolean secondaryWriterClosed;
	private volatile boolean primaryWriterRetrying;
	private ErrorCode errorCode;
	/**
	 * These timestamps start at construction, so intervals are measured from when the chain was
	 * made until a setter first updates them.
	 */
	private long lastDummyPacketSentTime = System.currentTimeMillis();
	private long lastMessageSentTime = System.currentTimeMillis();
	private long lastFlushTime = System.currentTimeMillis();

	LogWriterRegistry(LogWriter primaryWriter, LogQueue queue, LogWriterStats parentStats) {
		this.primaryWriter = primaryWriter;
		this.currentWriter = primaryWriter;
		this.queue = queue;
		this.logWriterStats = new LogWriterStats(parentStats);
		// A chain with no secondaries counts as having them closed from the start.
		this.secondaryWriterClosed = !isSecondayWritersConfigured();
	}

	public LogWriter getLogWriter() {
		return currentWriter;
	}

	public LogWriter getPrimaryWriter() {
		return primaryWriter;
	}

	/**
	 * 0 for the primary, n for its n-th secondary, -1 for a writer of another chain.
	 */
	public int getCurrentLogWriterIndex(LogWriter logWriter) {
		// Compared by identity, not equals.
		if (logWriter == primaryWriter) {
			return 0;
		}
		// Secondary i (0-based) maps to index i + 1; for example, with two secondaries the second
		// one returns 2.
		for (int i = 0; i < primaryWriter.getSecondaryWritersCount(); i++) {
			if (primaryWriter.getSecondLogWriterByIndex(i) == logWriter) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Moves from the failed writer to the secondary after it. Returns true, changing nothing, when
	 * the failed writer is no longer the one in use (the retry thread swapped already).
	 */
	public synchronized boolean enableSecondaryWriters(LogWriter failedWriter) {
		if (failedWriter != currentWriter) {
			return true;
		}
		// The index of the failed writer is also the list position of the secondary after it. From
		// the primary (0) the chain moves to secondary 0, and from secondary 1 it moves to
		// secondary 1. The last secondary's index equals the count, so currentWriter stays the
		// same, yet the flags below are still set.
		int index = getCurrentLogWriterIndex(failedWriter);
		if (index >= 0 && index < primaryWriter.getSecondaryWritersCount()) {
			currentWriter = primaryWriter.getSecondLogWriterByIndex(index);
		}
		// Set even when no swap took place, and secondaryWriterClosed is cleared so the
		// secondaries count as open again.
		secondaryWritersEnabled = true;
		secondaryWriterClosed = false;
		return false;
	}

	public synchronized void enablePrimaryWriter() {
		// Resets the writer and both flags together, so a later failure of the primary starts
		// again at secondary 0.
		currentWriter = primaryWriter;
		secondaryWritersEnabled = false;
		primaryWriterRetrying = false;
	}

	public synchronized void closeSecondaryWriters() {
		for (int i = 0; i < primaryWriter.getSecondaryWritersCount(); i++) {
			LogWriterHandlerUtil.closeLogWriter(primaryWriter.getSecondLogWriterByIndex(i));
		}
		// Set only after every secondary has been closed; the next failover clears it.
		secondaryWriterClosed = true;
	}

	public boolean isSecondayWritersConfigured() {
		return primaryWriter.getSecondaryWritersCount() > 0;
	}

	public boolean isSecondaryWritersEnabled() {
		return secondaryWritersEnabled;
	}

	public boolean isSecondaryWriterClosed() {
		return secondaryWriterClosed;
	}

	public boolean isPrimaryWriterRetrying() {
		return primaryWriterRetrying;
	}

	public void setPrimaryWriterRetrying(boolean primaryWriterRetrying) {
		this.primaryWriterRetrying = primaryWriterRetrying;
	}

	public LogQueue getQueue() {
		return queue;
	}

	public int getQueueSize() {
		// A chain without a queue reports 0.
		return queue == null ? 0 : queue.sizeInt();
	}

	public int getQueueMaxThreshold() {
		return primaryWriter.getWriterConf().getQueueMaxThreshold();
	}

	/**
	 * The oldest failed record, taken off when remove is true.
	 */
	public byte[] getFailedLogData(Boolean remove) {
		// Returns null when no failed record is held; a null argument throws on unboxing.
		return remove ? failedLogData.poll() : failedLogData.peek();
	}

	public void setFailedLogData(byte[] logData) {
		failedLogData.offer(logData);
	}

	public int getFailedLogDataQueueSize() {
		return failedLogData.size();
	}

	public int getFailedLogQueueMaxThreshold() {
		return primaryWriter.getWriterConf().getFailedLogQueueMaxThreshold();
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed() {
		closed = true;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public LogWriterProcessor getLogWriterProcessor() {
		return logWriterProcessor;
	}

	public void setLogWriterProcessor(LogWriterProcessor logWriterProcessor) {
		this.logWriterProcessor = logWriterProcessor;
	}

	public long getLastDummyPacketSentTime() {
		return lastDummyPacketSentTime;
	}

	public void setLastDummyPacketSentTime(long lastDummyPacketSentTime) {
		this.lastDummyPacketSentTime = lastDummyPacketSentTime;
	}

	public long getLastMessageSentTime() {
		return lastMessageSentTime;
	}

	public void setLastMessageSentTime(long lastMessageSentTime) {
		this.lastMessageSentTime = lastMessageSentTime;
	}

	public long getLastFlushTime() {
		return lastFlushTime;
	}

	public void setLastFlushTime(long lastFlushTime) {
		this.lastFlushTime = lastFlushTime;
	}

	public LogWriterStats getLogWriterStats() {
		return logWriterStats;
	}
}
