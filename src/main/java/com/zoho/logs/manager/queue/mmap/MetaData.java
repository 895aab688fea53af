/*
 * Holds one queue's read and write state: file numbers, file names derived as
 * queueName_number.bin, and positions in AtomicIntegers, so concurrent additions are not lost.
 * updateWriteMetaForRead publishes a separate volatile snapshot of the write file and position for
 * readers. The class also tracks the first read file number set since construction or
 * resetMinReadFileMeta, and a file modification time that is read from disk only for instances
 * built for an MMapQueue.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MetaData {

	private int version;
	private String readFileName;
	private AtomicInteger readPosition = new AtomicInteger();
	private String writeFileName;
	private AtomicInteger writePosition = new AtomicInteger();
	private volatile String writeFileNameForRead;
	private volatile int writeFileNumberForRead;
	private volatile int writePositionForRead;
	private int readFileNumber;
	private int writeFileNumber;
	private int minReadFileNumber;
	private long minReadFileMTime;
	private String queueBaseDir;
	private String queueName;
	boolean isNewQueue = false;

	/**
	 * Only an MMapQueue gets a base directory and isNewQueue set. For other queues queueBaseDir
	 * stays null, so no modification times are read and toString leaves out the for-read snapshot.
	 */
	MetaData(AbstractMMapQueue queue) {
		this.queueName = queue.getName();
		if (queue instanceof MMapQueue) {
			isNewQueue = true;
			this.queueBaseDir = ((MMapQueue) queue).getQueueBaseDir();
		}
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

	public String getReadFileName() {
		return readFileName;
	}

	public int getReadFileNumber() {
		return readFileNumber;
	}

	public void setReadFileNumber(final int fileNumber) {
		this.readFileNumber = fileNumber;
		this.readFileName = getFileName(fileNumber);
		setMinReadFileNumber(fileNumber);
	}

	/**
	 * minReadFileNumber is taken only while it is 0, so the first file after construction or a
	 * reset sticks, but the modification time is refreshed on every call from the number passed
	 * in. A missing file gives 0 from File.lastModified, and a real file number 0 is replaced on
	 * the next call.
	 */
	public void setMinReadFileNumber(final int fileNumber) {
		if (this.minReadFileNumber == 0) {
			this.minReadFileNumber = fileNumber;
		}
		if (this.queueBaseDir != null) {
			this.minReadFileMTime = getFileModifiedTime(fileNumber);
		}
	}

	public void resetMinReadFileMeta() {
		this.minReadFileNumber = 0;
		this.minReadFileMTime = 0;
	}

	public int getMinReadFileNumber() {
		return minReadFileNumber;
	}

	public long getMinReadFileMTime() {
		return minReadFileMTime;
	}

	public String getFileName(final int fileNumber) {
		return this.queueName + "_" + fileNumber + ".bin";
	}

	private long getFileModifiedTime(final int fileNumber) {

		String filePath = this.queueBaseDir + File.separator + this.queueName + File.separator
				+ getFileName(fileNumber);
		return new File(filePath).lastModified();

	}

	public int getReadPosition() {
		return readPosition.get();
	}

	public void setReadPosition(final int readPosition) {
		this.readPosition.set(readPosition);
	}

	public void updateReadPosition(final int len) {
		readPosition.getAndAdd(len);
	}

	public String getWriteFileName() {
		return writeFileName;
	}

	public int getWriteFileNumber() {
		return writeFileNumber;
	}

	public void setWriteFileNumber(final int fileNumber) {
		this.writeFileNumber = fileNumber;
		this.writeFileName = getFileName(this.writeFileNumber);
	}

	public int getWritePosition() {
		return writePosition.get();
	}

	public void setWritePosition(final int writePosition) {
		this.writePosition.set(writePosition);
	}

	public void updateWritePosition(final int len) {
		writePosition.getAndAdd(len);
	}

	@Override
	public String toString() {
		if (!isNewQueue) {
			return "MetaData [readFileName=" + this.readFileName + ", readPosition=" + this.readPosition
					+ ", writeFileName=" + this.writeFileName + ", writePosition=" + this.writePosition + "]";
		}

		return "MetaData [readFileName=" + this.readFileName + ", readPosition=" + this.readPosition
				+ ", writeFileName=" + this.writeFileName + ", writePosition=" + this.writePosition
				+ ", writeFileNameForRead=" + this.writeFileNameForRead + ", writePositionForRead="
				+ this.writePositionForRead + "]";
	}

	/**
	 * Steps to the next file only while reading is behind writing; e.g. read 4 and write 6 give 5,
	 * while read 6 and write 6 give 6, so this method never moves the reader past the write file.
	 */
	public int getNextReadFileNumber() {
		if (this.readFileNumber < this.writeFileNumber) {
			return getNextFileNumber(this.readFileNumber);
		}
		return this.writeFileNumber;
	}

	public int getNextWriteFileNumber() {
		return getNextFileNumber(this.writeFileNumber);
	}

	/**
	 * Wraps Integer.MAX_VALUE to 0 instead of overflowing to a negative number.
	 */
	private int getNextFileNumber(int number) {
		if (Integer.MAX_VALUE > number) {
			number++;
		} else {
			number = 0;
		}
		return number;
	}

	public void updateWriteMetaForRead(final int fileNumber, final int writePosition) {
		this.writeFileNameForRead = getFileName(fileNumber);
		this.writeFileNumberForRead = fileNumber;
		this.writePositionForRead = writePosition;
	}

	public String getWriteFileNameForRead() {
		return this.writeFileNameForRead;
	}

	public int getWriteFileNumberForRead() {
		return this.writeFileNumberForRead;
	}

	public int getWritePositionForRead() {
		return this.writePositionForRead;
	}

}
