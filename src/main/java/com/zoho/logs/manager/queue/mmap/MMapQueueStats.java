/*
 * Keeps per-queue counters for messages and bytes offered, processed, processed from backlog and
 * lost to corruption, plus corrupted-file and TCP connection counts, and derives lag figures from
 * the AbstractMMapQueue it wraps. The increment methods add to running totals. Each getDelta
 * method is handed a current total by its caller and returns the change since its own previous
 * call, keeping that total in a matching previous field. The bytes-remaining figures are worked
 * out on every call from the queue's read and write file numbers and positions, counting every
 * file as 33554432 bytes.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueStats {
	private static final Logger LOGGER = Logger.getLogger(MMapQueueStats.class.getName());
	private long numberOfMessagesOffered = 0;
	private AbstractMMapQueue queue;
	private long messagebytesOffered = 0;
	private long numberOfMessageProcessed = 0;
	private long bytesProcessed = 0;
	private long messagebytesProcessed = 0;
	private long bytesLostInCorruption = 0;
	private long backlogMessagesProcessed = 0;
	private long backlogMessageBytesProcessed = 0;
	private long numberOfCorruptedFilesInDFS = 0;
	private long numberOfCorruptedFilesMovedToDFS = 0;
	/**
	 * Each previous field holds the last total passed to its matching getDelta method and starts
	 * at 0, so the first delta call for a metric returns the whole total.
	 */
	private long previousNumberOfMessagesOffered = 0;
	private long previousMessageBytesOffered = 0;
	private long previousNumberOfMessageProcessed = 0;
	private long previousMessagebytesProcessed = 0;
	private long previousBackLogMessageProcessed = 0;
	private long previousBackLogMessageBytesProcessed = 0;
	/**
	 * Atomic, so concurrent increementRandom calls each get a distinct value, starting at 1.
	 */
	private AtomicLong random = new AtomicLong();
	private long numberOfTCPConnections = 0;

	public MMapQueueStats(AbstractMMapQueue queue) {
		super();
		this.queue = queue;

	}

	public long getNumberOfMessagesOffered() {
		return numberOfMessagesOffered;
	}

	public long increementRandom() {
		return random.incrementAndGet();
	}

	public void incrementNumberOfMessagesOffered() {
		this.numberOfMessagesOffered++;
	}

	/**
	 * Returns the argument minus the value remembered from the last call, then remembers the
	 * argument; e.g. calls with 150 then 230 return 150 then 80. The argument is not checked
	 * against the internal counter, and a value smaller than the last one gives a negative result.
	 */
	public long getDeltaNumberOfMessagesOffered(long currentNumberOfMessagesOffered) {
		long deltaNumberOfMessagesOffered = currentNumberOfMessagesOffered - this.previousNumberOfMessagesOffered;
		this.previousNumberOfMessagesOffered = currentNumberOfMessagesOffered;
		return deltaNumberOfMessagesOffered;
	}

	public long getNumberOfMessageProcessed() {
		return numberOfMessageProcessed;
	}

	public void incrementNumberOfMessageProcessed() {
		numberOfMessageProcessed++;
	}

	/**
	 * Same pattern as getDeltaNumberOfMessagesOffered, but with its own previous field, so delta
	 * calls for one metric never disturb another.
	 */
	public long getDeltaNumberOfMessageProcessed(long currentNumberOfMessagesProcessed) {
		long deltaNumberOfMessageProcessed = currentNumberOfMessagesProcessed
				- this.previousNumberOfMessageProcessed;
		this.previousNumberOfMessageProcessed = currentNumberOfMessagesProcessed;
		return deltaNumberOfMessageProcessed;
	}

	public long getBytesProcessed() {
		return bytesProcessed;
	}

	public void incrementBytesProcessed(long bytes) {
		bytesProcessed += bytes;
	}

	public long getMessagebytesProcessed() {
		return messagebytesProcessed;
	}

	public void incrementMessagebytesProcessed(long messagebytes) {
		messagebytesProcessed += messagebytes;
	}

	public long getBytesLostInCorruption() {
		return bytesLostInCorruption;
	}

	public long getDeltaMessageBytesProcessed(long currentMessageBytesProcessed) {
		long deltaMessagebytesProcessed = currentMessageBytesProcessed - this.previousMessagebytesProcessed;
		this.previousMessagebytesProcessed = currentMessageBytesProcessed;
		return deltaMessagebytesProcessed;
	}

	public void incrementBytesLostInCorruption(long bytesLost) {
		bytesLostInCorruption += bytesLost;
	}

	public long getBacklogMessagesProcessed() {
		return backlogMessagesProcessed;
	}

	public void incrementBacklogMessagesProcessed() {
		backlogMessagesProcessed++;
	}

	public long getDeltaBackLogMessageProcessed(long currentNumberOfBackLogMessageProcessed) {
		long deltaBackLogMessageProcessed = currentNumberOfBackLogMessageProcessed
				- this.previousBackLogMessageProcessed;
		this.previousBackLogMessageProcessed = currentNumberOfBackLogMessageProcessed;
		return deltaBackLogMessageProcessed;
	}

	/**
	 * Cumulative offered minus cumulative processed since construction; no delta call affects it.
	 */
	public long getNumberOfMessagesLagged() {
		return numberOfMessagesOffered - numberOfMessageProcessed;
	}

	public long getMessageBytesOffered() {
		return messagebytesOffered;
	}

	public void incrementMessageBytesOffered(long messagebytes) {
		messagebytesOffered += messagebytes;
	}

	public long getDeltaMessageBytesOffered(long currentMessageBytesOffered) {
		long deltaMessageBytesOffered = currentMessageBytesOffered - this.previousMessageBytesOffered;
		this.previousMessageBytesOffered = currentMessageBytesOffered;
		return deltaMessageBytesOffered;
	}

	/**
	 * When read and write share a file (lag 0 or less), the result is writePosition minus
	 * readPosition. Otherwise it sums the rest of the read file, every full file in between and
	 * the written part of the write file; e.g. read file 5 at 1000 and write file 7 at 200 give
	 * 1*33554432 + (33554432-1000) + 200 = 67108064.
	 */
	public long getBytesRemaining() {
		int laggedfilecount = getLaggedFileCount();
		if (laggedfilecount <= 0) {
			return queue.getWritePosition() - queue.getReadPosition();
		}
		// The 1L makes this long arithmetic, so a large file lag times the file size cannot
		// overflow int.
		long bytesRem = (laggedfilecount - 1L) * 33554432L;
		bytesRem += 33554432 - queue.getReadPosition();
		bytesRem += queue.getWritePosition();
		return bytesRem;
	}

	public int getLaggedFileCount() {
		return queue.getWriteFileNumber() - queue.getReadFileNumber();
	}

	/**
	 * Lists the queue's deleted directory under QueueManager.getQueueDir() for names ending in
	 * "corrupted", the suffix MMapQueueUtil.markFileForDeletionOrCorruption gives corrupted files.
	 * A failure is logged at SEVERE and an empty array is returned in place of an exception.
	 */
	public JSONArray getCorruptedFiles() {
		try {
			return QueueManager.getQueueDirIOWrapper().getFilteredFileArray(QueueManager.getQueueDir() + File.separator +  queue.getName() +File.separator+ "deleted", "^.*corrupted$");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting corrupted file list ", e);
		}
		return new JSONArray();
	}

	/**
	 * Measured against queue.getStart(): past that file nothing remains; in it, only the rest of
	 * the file; before it, the rest of the read file plus every whole file up to and including the
	 * start file. E.g. start 10 and read file 8 at 500 give 2*33554432 + 33554432 - 500 =
	 * 100662796.
	 */
	public long getBacklogMessageBytesRemaining() {
		int readfile = queue.getReadFileNumber();
		int readpos = queue.getReadPosition();
		if (readfile > queue.getStart()) {
			return 0;
		} else if (readfile == queue.getStart()) {
			return 33554432L - readpos;
		} else {
			// Casting to long before subtracting and multiplying keeps a large gap from
			// overflowing int.
			long bytesRem = ((long) queue.getStart() - (long) readfile) * 33554432L;
			bytesRem += 33554432L - readpos;
			return bytesRem;
		}

	}

	public void increaseCorruptedFilesInDFSCount() {
		this.numberOfCorruptedFilesInDFS++;
	}

	public long getNumberOfCorruptedFilesInDFS() {
		return numberOfCorruptedFilesInDFS;
	}

	public void increaseCorruptedFilesMovedToDFSCount() {
		this.numberOfCorruptedFilesMovedToDFS++;
	}

	public long getNumberOfCorruptedMovedToDFS() {
		return numberOfCorruptedFilesMovedToDFS;
	}

	public long getBacklogMessageBytesProcessed() {
		return backlogMessageBytesProcessed;
	}

	public void incrementBacklogMessageBytesProcessed(long backlogMessageBytesProcessed) {
		this.backlogMessageBytesProcessed += backlogMessageBytesProcessed;
	}

	public long getDeltaBackLogMessageBytesProcessed(long currentBackLogMessageBytesProcessed) {
		long deltaBackLogMessageBytesProcessed = currentBackLogMessageBytesProcessed
				- this.previousBackLogMessageBytesProcessed;
		this.previousBackLogMessageBytesProcessed = currentBackLogMessageBytesProcessed;
		return deltaBackLogMessageBytesProcessed;
	}

	/**
	 * Calls the derived getters as well, so each call reads the live queue positions and lists the
	 * deleted directory on disk.
	 */
	@Override
	public String toString() {
		return "MMapQueueStats [NumberOfMessagesOffered()=" + getNumberOfMessagesOffered()
				+ ", NumberOfMessageProcessed()=" + getNumberOfMessageProcessed() + ", BytesProcessed()="
				+ getBytesProcessed() + ", MessagebytesProcessed()=" + getMessagebytesProcessed()
				+ ", BytesLostInCorruption()=" + getBytesLostInCorruption() + ", BacklogMessagesProcessed()="
				+ getBacklogMessagesProcessed() + ", NumberOfMessagesLagged()=" + getNumberOfMessagesLagged()
				+ ", MessageBytesOffered()=" + getMessageBytesOffered() + ", BytesRemaining()=" + getBytesRemaining()
				+ ", LaggedFileCount()=" + getLaggedFileCount() + ", CorruptedFiles()=" + getCorruptedFiles()
				+ ", BacklogMessageBytesRemaining()=" + getBacklogMessageBytesRemaining()
				+ ", NumberOfCorruptedFilesInDFS()=" + getNumberOfCorruptedFilesInDFS()
				+ ", NumberOfCorruptedMovedToDFS()=" + getNumberOfCorruptedMovedToDFS()
				+ ", BacklogMessageBytesProcessed()=" + getBacklogMessageBytesProcessed() + "]";
	}

	public void incrementNumberOfTCPConnections() {
		this.numberOfTCPConnections++;
	}

	public void decrementNumberOfTCPConnections() {
		this.numberOfTCPConnections--;
	}

	public Long getNumberOfTCPConnections() {
		return numberOfTCPConnections;
	}

	/**
	 * Despite its name, returns queue.getStart(), the same value getBacklogMessageBytesRemaining
	 * compares the read file against.
	 */
	public int getMaxReadFileNumberMTime() {
		return queue.getStart();
	}
}
