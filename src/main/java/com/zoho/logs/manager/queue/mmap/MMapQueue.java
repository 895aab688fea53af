package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Queue kept in memory-mapped files under "<queueDir>/<queueName>". Records go into 32 MiB pages
 * "<queueName>_<n>.bin" as [int keyLen][key][int msgLen][msg], each followed by the end marker -1.
 * "<queueName>.meta" holds five ints: version, write file, write position, read file and read
 * position; it is written by flush, whenever a page is left and when a read finds the queue
 * drained. On opening, reading resumes from the meta file and writing starts a new page after the
 * last one. Pages that were read to the end move to "deleted" as ".del", unreadable ones as
 * ".corrupted".
 */
public class MMapQueue extends AbstractMMapQueue {

	private static final Logger LOGGER = Logger.getLogger(MMapQueue.class.getName());

	/**
	 * service_ip_account_logtype_org with an optional _format.
	 */
	public static final Pattern UNIQUE_KEY = Pattern.compile("[\\p{Graph}&&[^_]]+(_[\\p{Graph}&&[^_]]*){4,5}");

	static final int PAGE_SIZE = 32 * 1024 * 1024;
	private static final int META_SIZE = 20;
	private static final int VERSION = 1;
	private static final int END = -1;
	private static final int RESET_READ_META = 4;
	// The limits NewPageResource.getStringAndBytes reads back.
	private static final int MAX_KEY_LENGTH = 256;
	private static final int MAX_MESSAGE_LENGTH = 256 * 1024;

	private final String queueBaseDir;
	private final String queueName;
	private final MetaData metaData;
	private final MMapQueueStats stats;
	private final NewPageResource metaPage;
	private final int start;
	private NewPageResource writePage;
	private NewPageResource readPage;
	private volatile long lastReadTime;
	private volatile int sourcePort;
	private volatile String uniqueKey;

	public MMapQueue(String queueDir, String queueName) throws Exception {
		this.queueBaseDir = queueDir;
		this.queueName = queueName;
		String dir = queueDir + File.separator + queueName;
		QueueManager.getQueueDirIOWrapper().createDirIfNotExists(dir + File.separator + "deleted");
		this.metaData = new MetaData(this);
		this.stats = new MMapQueueStats(this);
		this.metaPage = new NewPageResource(queueDir, queueName, queueName + ".meta");
		this.metaPage.initForReadWrite(0, META_SIZE);

		int readFile = 1;
		int writeFile = 1;
		int readPos = 0;
		List<String> pages = QueueManager.getQueueDirIOWrapper().getFilteredFileList(dir, Pattern.quote(queueName) + "_\\d+\\.bin");
		if (!pages.isEmpty()) {
			int[] readAndWrite = MMapQueueUtil.getReadAndWriteFileNumberFromFileList(pages);
			readFile = readAndWrite[0];
			writeFile = readAndWrite[1];
			// A new meta file reads 0 and is ignored, as is a read file that no longer exists.
			int metaReadFile = this.metaPage.getInt(12);
			if (metaReadFile > readFile && metaReadFile < writeFile) {
				readFile = metaReadFile;
			}
			if (metaReadFile == readFile) {
				readPos = this.metaPage.getInt(16);
			}
		}
		this.start = writeFile - 1;
		this.metaData.setVersion(VERSION);
		this.metaData.setReadFileNumber(readFile);
		this.metaData.setReadPosition(readPos);
		this.metaData.setWriteFileNumber(writeFile);
		openWritePage();
		this.lastReadTime = DateTimeUtil.getCurrentTimeMillis();
		writeMeta();
		LOGGER.log(Level.INFO, "Opened MMapQueue {0} {1}", new Object[] { queueName, metaData });
	}

	private void openWritePage() throws Exception {
		this.writePage = new NewPageResource(queueBaseDir, queueName, metaData.getWriteFileName());
		this.writePage.initForReadWrite(0, PAGE_SIZE);
		this.writePage.writeInt(0, END);
		this.metaData.setWritePosition(0);
		this.metaData.updateWriteMetaForRead(metaData.getWriteFileNumber(), 0);
	}

	@Override
	public boolean offer(byte[] uniqueKey, byte[] e) {
		if (!isValidRecord(uniqueKey.length, e.length)) {
			return false;
		}
		synchronized (this) {
			try {
				int pos = getWritePositionFor(8 + uniqueKey.length + e.length);
				writePage.move(pos);
				writePage.writeStrAndBytes(uniqueKey, e);
				return offered(pos + 8 + uniqueKey.length + e.length, e.length);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while offering to MMapQueue " + queueName, ex);
				return false;
			}
		}
	}

	/**
	 * Appends a ready record, [int keyLen][key][int msgLen][msg], from the buffer's position to its
	 * limit.
	 */
	@Override
	public boolean offer(ByteBuffer buffer) {
		int len = buffer.remaining();
		int keyLen = len < 8 ? -1 : buffer.getInt(buffer.position());
		int msgLen = len - 8 - keyLen;
		if (!isValidRecord(keyLen, msgLen) || buffer.getInt(buffer.position() + 4 + keyLen) != msgLen) {
			LOGGER.log(Level.WARNING, "Record of {0} bytes with key length {1} is not offered to {2}", new Object[] { len, keyLen, queueName });
			return false;
		}
		synchronized (this) {
			try {
				int pos = getWritePositionFor(len);
				writePage.write(pos, buffer.duplicate());
				return offered(pos + len, msgLen);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while offering to MMapQueue " + queueName, ex);
				return false;
			}
		}
	}

	private static boolean isValidRecord(int keyLen, int msgLen) {
		return keyLen > 0 && keyLen <= MAX_KEY_LENGTH && msgLen >= 0 && msgLen <= MAX_MESSAGE_LENGTH;
	}

	/**
	 * Rolls to the next page when the record and the end marker do not fit in this one.
	 */
	private int getWritePositionFor(int recordLength) throws Exception {
		int pos = metaData.getWritePosition();
		if (pos + recordLength + 4 <= PAGE_SIZE) {
			return pos;
		}
		writePage.flushPage();
		writePage.close();
		metaData.setWriteFileNumber(metaData.getNextWriteFileNumber());
		openWritePage();
		writeMeta();
		return 0;
	}

	private boolean offered(int endPosition, int msgLen) throws Exception {
		writePage.writeInt(endPosition, END);
		metaData.setWritePosition(endPosition);
		metaData.updateWriteMetaForRead(metaData.getWriteFileNumber(), endPosition);
		stats.incrementNumberOfMessagesOffered();
		stats.incrementMessageBytesOffered(msgLen);
		return true;
	}

	@Override
	public synchronized byte[] poll(String uniqueKey) throws Exception {
		Object[] entry = head();
		if (entry == null || !entry[1].equals(uniqueKey)) {
			return null;
		}
		byte[] message = (byte[]) entry[2];
		int recordLength = (Integer) entry[0] + 8;
		boolean isBacklog = metaData.getReadFileNumber() <= start;
		metaData.updateReadPosition(recordLength);
		lastReadTime = DateTimeUtil.getCurrentTimeMillis();
		stats.incrementNumberOfMessageProcessed();
		stats.incrementBytesProcessed(recordLength);
		stats.incrementMessagebytesProcessed(message.length);
		if (isBacklog) {
			stats.incrementBacklogMessagesProcessed();
			stats.incrementBacklogMessageBytesProcessed(message.length);
		}
		return message;
	}

	/**
	 * Returns {size, key, message} of the head record without removing it, or null when empty.
	 */
	@Override
	public synchronized Object[] peek() throws Exception {
		Object[] entry = head();
		return entry == null ? null : entry.clone();
	}

	/**
	 * Reads the head record, leaving pages that are read to the end or cannot be read. The array
	 * returned is NewPageResource's, reused on the next read.
	 */
	private Object[] head() throws Exception {
		while (!isEmpty()) {
			boolean isWriteFile = metaData.getReadFileNumber() == metaData.getWriteFileNumber();
			Object[] entry = null;
			boolean corrupted = false;
			try {
				if (readPage == null) {
					NewPageResource page = new NewPageResource(queueBaseDir, queueName, metaData.getReadFileName());
					page.initForRead(0, PAGE_SIZE, null);
					readPage = page;
				}
				entry = readPage.getStringAndBytes(metaData.getReadPosition(), metaData);
				corrupted = entry != null && MMapQueueUtil.isKeyCorrupted(entry);
			} catch (FileNotFoundException e) {
				if (isWriteFile) {
					throw e;
				}
				LOGGER.log(Level.WARNING, "Page {0} of {1} is missing", new Object[] { metaData.getReadFileName(), queueName });
			} catch (LogException | RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Unable to read " + metaData, e);
				corrupted = true;
			}
			if (entry != null && !corrupted) {
				uniqueKey = (String) entry[1];
				return entry;
			}
			if (isWriteFile) {
				// Only the unread part of the page being written can be given up.
				stats.incrementBytesLostInCorruption(metaData.getWritePosition() - metaData.getReadPosition());
				metaData.setReadPosition(metaData.getWritePosition());
				return null;
			}
			leaveReadPage(corrupted);
		}
		// Drained: the next read after a poll finds the record handed on, so the meta file takes
		// the read position; a restart resumes there, and a reset before it still reads it again.
		if (metaPage.getInt(12) != metaData.getReadFileNumber() || metaPage.getInt(16) != metaData.getReadPosition()) {
			writeMeta();
		}
		return null;
	}

	/**
	 * The meta file is written before the page is moved away, so a restart never goes back to it.
	 */
	private void leaveReadPage(boolean corrupted) throws Exception {
		String fileName = metaData.getReadFileName();
		if (readPage != null) {
			readPage.close();
			readPage = null;
		}
		if (corrupted) {
			stats.incrementBytesLostInCorruption(PAGE_SIZE - metaData.getReadPosition());
		}
		metaData.setReadFileNumber(metaData.getNextReadFileNumber());
		metaData.setReadPosition(0);
		writeMeta();
		MMapQueueUtil.markFileForDeletionOrCorruption(this, fileName, corrupted);
	}

	/**
	 * Operation 4 moves reading back to the read file and position last written to the meta file,
	 * so that what was read since is read again.
	 */
	@Override
	public synchronized void processQueueOperation(int queueOp) throws Exception {
		if (queueOp != RESET_READ_META) {
			LOGGER.log(Level.WARNING, "Unknown queue operation {0} for {1}", new Object[] { queueOp, queueName });
			return;
		}
		int readFile = metaPage.getInt(12);
		if (readFile != metaData.getReadFileNumber() && readPage != null) {
			readPage.close();
			readPage = null;
		}
		metaData.setReadFileNumber(readFile);
		metaData.setReadPosition(metaPage.getInt(16));
		LOGGER.log(Level.INFO, "Read meta of {0} reset from meta file {1}", new Object[] { queueName, metaData });
	}

	/**
	 * Writes the meta file; the page being written is forced to disk when forced or changed.
	 */
	@Override
	public synchronized void flush(boolean force) throws Exception {
		if (force || writePage.isDirty()) {
			writePage.flushPage();
		}
		writeMeta();
	}

	private void writeMeta() throws Exception {
		metaPage.writeInt(0, metaData.getVersion());
		metaPage.writeInt(4, metaData.getWriteFileNumber());
		metaPage.writeInt(8, metaData.getWritePosition());
		metaPage.writeInt(12, metaData.getReadFileNumber());
		metaPage.writeInt(16, metaData.getReadPosition());
		metaPage.flushPage();
	}

	@Override
	public int sizeInt() {
		return isEmpty() ? 0 : (int) Math.max(1, stats.getNumberOfMessagesLagged());
	}

	@Override
	public String getName() {
		return queueName;
	}

	@Override
	public String getQueueBaseDir() {
		return queueBaseDir;
	}

	/**
	 * True when everything written has been read.
	 */
	@Override
	public boolean isQueueEOFReached() {
		return metaData.getReadFileNumber() == metaData.getWriteFileNumber()
				&& metaData.getReadPosition() >= metaData.getWritePosition();
	}

	@Override
	public boolean isEmpty() {
		return isQueueEOFReached();
	}

	/**
	 * Key of the record last found at the head.
	 */
	@Override
	public String getUniqueKey() {
		return uniqueKey;
	}

	@Override
	public int getReadFileNumber() {
		return metaData.getReadFileNumber();
	}

	@Override
	public int getWriteFileNumber() {
		return metaData.getWriteFileNumber();
	}

	@Override
	public int getReadPosition() {
		return metaData.getReadPosition();
	}

	@Override
	public int getWritePosition() {
		return metaData.getWritePosition();
	}

	@Override
	public MMapQueueStats getStats() {
		return stats;
	}

	@Override
	public MetaData getMetaData() {
		return metaData;
	}

	@Override
	public long getLastReadTime() {
		return lastReadTime;
	}

	/**
	 * The last page written before this queue was opened; pages up to it hold the backlog.
	 */
	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getSourcePort() {
		return sourcePort;
	}

	@Override
	public void setSourcePort(int port) {
		this.sourcePort = port;
	}

	@Override
	public int getMinReadFileNumber() {
		return metaData.getMinReadFileNumber();
	}

	@Override
	public long getMinReadFileMTime() {
		return metaData.getMinReadFileMTime();
	}

	@Override
	public void resetMinReadFileMeta() {
		metaData.resetMinReadFileMeta();
	}

	@Override
	public String toString() {
		return "MMapQueue [" + queueName + ", " + metaData + "]";
	}
}
