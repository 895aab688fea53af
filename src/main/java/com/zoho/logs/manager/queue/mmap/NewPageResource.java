/*
 * Gives a queue page file random-access reads and writes of length-prefixed records through a
 * BufferStreamStorage, either a memory map of the file under queueDir/queueName/fileName or a
 * caller-supplied stream. One of the init methods must run first. close() only marks the page
 * closed, so the next guarded write or record read re-maps it in place. Records are laid out as a
 * 4-byte key length, the key bytes, a 4-byte message length and the message bytes.
 * getStringAndBytes decodes one such record, and isDirty tracks unflushed writes until flushPage.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewPageResource {

	private String queueName;
	private String queueDir;
	private String fileName;
	/**
	 * Only used while mapping; initInternal closes the file and channel right after, which leaves
	 * the mapped buffer usable.
	 */
	private RandomAccessFile raf;
	private FileChannel fc;
	private BufferStreamStorage buffer;
	/**
	 * Kept across calls and not reset on success, so repeated failures in later calls get fewer
	 * retries.
	 */
	private int retryPageResourceForWriteCount = 0;

	private boolean isDirty = false;
	/**
	 * Reused result holder for getStringAndBytes; each call overwrites it, so callers must read or
	 * copy its entries before the next call.
	 */
	private Object[] obj = new Object[3];
	/**
	 * Starts true so the first guarded write or record read without an init call triggers a
	 * re-map.
	 */
	private boolean isClosed = true;

	private static final String READ_MODE = "r";
	private static final String WRITE_MODE = "rw";
	private static final Logger LOGGER = Logger
			.getLogger(NewPageResource.class.getName());

	public NewPageResource(String queueDir, String queueName, String fileName) {
		this.fileName = fileName;
		this.queueName = queueName;
		this.queueDir = queueDir;
	}

	public void initForReadWrite(int position, int size) throws Exception {
		LOGGER.log(Level.FINE,
				"STARTED : creating PageResource for file {0} in readAndWrite mode",
				fileName);
		initInternal(WRITE_MODE, position, size, null);
		LOGGER.log(Level.FINE,
				"COMPLETED : created PageResource for file {0} in readAndWrite mode",
				fileName);
	}

	public void initForRead(int position, int size, BufferStreamStorage stream)
			throws Exception {
		LOGGER.log(Level.FINE,
				"STARTED : creating PageResource for file {0} in read mode",
				fileName);
		initInternal(READ_MODE, position, size, stream);
		LOGGER.log(Level.FINE,
				"COMPLETED : created PageResource for file {0} in read mode",
				fileName);
	}

	private void initInternal(String mode, int position, int size,
			BufferStreamStorage stream) throws Exception {
		try {
			// A supplied stream replaces file mapping entirely, and the position argument is
			// ignored. The finally block still runs after this return.
			if (stream != null) {
				this.buffer = stream;
				this.isClosed = false;
				return;
			}
			File baseDirAsFile = new File(queueDir);
			File dirFile = new File(baseDirAsFile, queueName);
			File file = new File(dirFile, fileName);
			raf = new RandomAccessFile(file, mode);
			fc = raf.getChannel();
			FileChannel.MapMode mapMode = FileChannel.MapMode.READ_ONLY;
			if (WRITE_MODE.equals(mode)) {
				mapMode = FileChannel.MapMode.READ_WRITE;
				// The map always starts at file offset 0, and position only moves the cursor
				// within it.
				this.buffer = new NewBufferStorage(
						fc.map(mapMode, 0, size));
				move(position);
			} else {
				this.buffer = new NewBufferStorage(
						fc.map(mapMode, 0, size));
				move(position);
			}
			this.isClosed = false;
		} finally {
			if (fc != null) {
				fc.close();
			}
			if (raf != null) {
				raf.close();
			}
			// isClosed is still true here only when mapping threw before the flag was cleared.
			if (this.isClosed) {
				LOGGER.log(Level.WARNING,
						"Page Not initalised properly for {0} : {1} ",
						new Object[] { queueName, fileName });
			}
		}
	}

	public void close() throws Exception {
		// Set first so a later guarded write or record read re-initializes the page even if
		// closing below fails.
		this.isClosed = true;
		LOGGER.log(Level.FINE, "Closing Page Resource for {0} : {1} ",
				new Object[] { queueName, fileName });
		if (fc != null) {
			IOUtil.close(fc);
		}
		if (raf != null) {
			IOUtil.close(raf);
		}
		if (this.buffer != null) {
			this.buffer.close();
		}
	}

	public void writeInt(int val) throws Exception {
		if (this.isClosed) {
			// After a re-map the cursor is at 0, so this relative write lands at the page start.
			reTryInitPageResource(WRITE_MODE);
		}
		this.buffer.putInt(val);
		this.isDirty = true;
	}

	public void writeInt(int pos, int val) throws Exception {
		if (this.isClosed) {
			reTryInitPageResource(WRITE_MODE);
		}
		this.buffer.putInt(pos, val);
		this.isDirty = true;
	}

	public void writeBytesWithLen(byte[] messageBytes) throws Exception {
		writeInt(messageBytes.length);
		write(messageBytes);
	}

	public void writeStrAndBytes(byte[] key, byte[] messageBytes)
			throws Exception {
		if (this.isClosed) {
			reTryInitPageResource(WRITE_MODE);
		}
		// Each call below also checks isClosed, but after this re-map it is already false.
		writeBytesWithLen(key);
		writeBytesWithLen(messageBytes);
	}

	public void write(int pos, byte[] messageBytes) throws Exception {
		move(pos);
		write(messageBytes);
	}

	public void write(int pos, ByteBuffer messageBuffer) throws Exception {
		move(pos);
		this.buffer.put(messageBuffer);
		this.isDirty = true;
	}

	private void write(byte[] messageBytes) throws Exception {
		this.buffer.put(messageBytes);
		this.isDirty = true;
	}

	/**
	 * Not guarded by isClosed. With a stream storage the position is ignored and the int is read
	 * wherever the stream currently stands.
	 */
	public int getInt(int pos) throws Exception {
		int len = this.buffer.getInt(pos);
		return len;
	}

	public Object[] getStringAndBytes(int pos, MetaData meta) throws Exception {
		if (this.isClosed) {
			reTryInitPageResource(READ_MODE);
		}
		int len = getInt(pos);
		// Skips the 4-byte key length. A length of -1 is the end-of-data marker and gives null.
		pos += 4;
		if (len == -1) {
			LOGGER.log(Level.INFO, "EOF reached {0} Pos {1} Meta: {2}",
					new Object[] { len, pos, ((meta == null) ? 0 : meta.toString()) });
			return null;
		}
		// Valid key lengths are 1 to 256 bytes. Zero is rejected along with negatives other than
		// -1.
		if (len < -1 || len == 0) {
			LOGGER.log(
					Level.SEVERE,
					"Requested Unique Key is negative {0}, read filename is {1}. and read position is {2} ",
					new Object[] { len, this.fileName, pos });
			throw new LogManagerException(
					LogManagerException.LogManagerErrorCodes.UNIQUE_KEY_LENGTH_NEGATIVE,
					"Requested unique key is negative and requested length is "
							+ len);
		} else if (len > 256) {
			LOGGER.log(Level.INFO, "Requested Unique Key length is {0}",
					new Object[] { len });
			throw new LogManagerException(
					LogManagerException.LogManagerErrorCodes.UNIQUE_KEY_LENGTH_LARGE,
					"Requested Unique Key length is " + len);
		}
		String uniqueKey = getString(pos, len);

		if (uniqueKey == null || uniqueKey.isEmpty()) {
			LOGGER.log(Level.SEVERE, "Requested Unique Key is empty");
		}

		// This advances by the key byte count, whatever the decoded character count is.
		pos += len;
		byte[] message = getBytesWithLenBefore(pos);

		// Excludes the two 4-byte length fields. For example, a 10-byte key and 100-byte message
		// give 110, and the whole record spans 118 bytes.
		int totalSize = len + message.length;
		this.obj[0] = totalSize;
		this.obj[1] = uniqueKey;
		this.obj[2] = message;
		return this.obj;
	}

	private String getString(int pos, int len) throws Exception {
		byte[] dataBytes = getBytes(pos, len);
		// Decodes with the platform default charset.
		String str = new String(dataBytes);
		return str;
	}

	public byte[] getBytes(int pos, int len) throws Exception {
		byte[] dataBytes = new byte[len];
		this.buffer.position(pos);
		this.buffer.get(dataBytes, 0, len);
		return dataBytes;
	}

	private byte[] getBytesWithLenBefore(int pos) throws Exception {
		int len = getInt(pos);
		// Message lengths from 0 to 262144 bytes are accepted.
		if (len < 0 || len > 256 * 1024) {
			LOGGER.log(Level.INFO, "Requested Message length is {0}",
					new Object[] { len });
			throw new LogManagerException(
					LogManagerException.LogManagerErrorCodes.MESSAGE_LENGTH_LARGE,
					"Requested Message length is " + len);
		}
		pos = pos + 4;
		byte[] toRet;
		try {
			toRet = getBytes(pos, len);
		} catch (RuntimeException e) {
			LOGGER.log(Level.INFO, "Requested Message length {0} exceeds page at {1}",
					new Object[] { len, pos });
			throw new LogManagerException(
					LogManagerException.LogManagerErrorCodes.MESSAGE_LENGTH_LARGE,
					"Requested Message length is " + len);
		}
		return toRet;
	}

	public void move(int position) throws Exception {
		this.buffer.position(position);
	}

	private void reTryInitPageResource(String mode) throws Exception {
		if (mode.equals(WRITE_MODE)) {
			// Each failure increments the shared counter until it reaches 5. The next failure
			// resets it to 0 and throws, so a call starting at 0 makes up to six attempts.
			while (true) {
				try {
					reInitPageResource(WRITE_MODE);
					break;
				} catch (Exception e) {
					if (this.retryPageResourceForWriteCount < 5) {
						this.retryPageResourceForWriteCount++;
					} else {
						this.retryPageResourceForWriteCount = 0;
						throw new LogManagerException(
								LogManagerException.LogManagerErrorCodes.UNABLE_TO_CREATE_PAGE_RESOURCE_FOR_WRITE_FILE,
								"Unable to create PageResource");
					}
				}
			}
		} else {
			reInitPageResource(READ_MODE);
		}
	}

	private void reInitPageResource(String mode) throws Exception {
		try {
			LOGGER.log(Level.INFO,
					"PageResource not initialized properly for file {0} with mode {1}",
					new Object[] { fileName, mode });
			// Re-maps a fixed 32 MiB from offset 0, not the size or position of the original init.
			initInternal(mode, 0, 32 * 1024 * 1024, null);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Exception while retrying creating pageResource", e);
			throw e;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void flushPage() throws IOException {
		this.buffer.flush();
		this.isDirty = false;
	}

	public boolean isDirty() {
		return isDirty;
	}

}
