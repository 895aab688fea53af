/*
 * Writes log records over TLS on top of SocketWriter's channel, using an SSLEngine that open
 * creates and handshakes. Each frame is staged in decryptedWriteBuf as a 4-byte length followed by
 * the bytes. encryptAndWrite then wraps it chunk by chunk into encryptedWriteBuf and hands each
 * chunk to SSLUtil.afterWrap. With compression on, records are batched with their lengths in a 2
 * MiB buffer and sent as one compressed frame. This happens once 2048 bytes have gathered, when
 * DateUtil.isTimeReached reports that the interval since the last send has passed, or when the
 * next record does not fit.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.ZipUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.SocketConnectionManager;
import com.zoho.logs.manager.util.SSLUtil;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class SSLSocketWriter extends SocketWriter {

	private static final Logger LOGGER = Logger.getLogger(SSLSocketWriter.class.getName());
	
	private ByteBuffer encryptedWriteBuf;
	private ByteBuffer decryptedWriteBuf;
	protected SSLEngine sslEngine;
	
	/**
	 * Batch buffer used only in compression mode; bufferPosition counts the bytes already used in
	 * it.
	 */
	private byte[] buffer = new byte[2 * 1024 * 1024];
	private int bufferPosition = 0;
	private long lastMsgSentTime;
	private boolean isHandShakeCompleted = false;

	public SSLSocketWriter(LogManager logManager,
			WriterConf writerConf) {
		super(logManager, writerConf);
		// Copies the auth token and the compression flag into the log header conf before any
		// header is built from it.
		logManager.getLogHeaderConf().setAuthtoken(getSSLSocketWriterConf().getAuthToken());
		logManager.getLogHeaderConf().setCompressed(getSSLSocketWriterConf().isCompressionNeeded());
		setLastMsgSentTime(DateUtil.getCurrentTimeMillis());
		initBuffers();
	}

	@Override
	public void open() throws Exception {
		super.open();
		sslEngine = SSLUtil.createClientSSLEngine(host, port);
		SSLUtil.initHandshake(sslEngine, selector,uniqueKey);
		setHandShakeCompleted(true);
		// Registers the engine under its selector so it can be found again by selector; close
		// removes the entry.
		SocketConnectionManager.getSelectorVsSSLEngine().put(selector, sslEngine);
	}

	@Override
	public boolean isRotateSupported() {
		return false;
	}

	private void initBuffers() {
		// The plaintext buffer holds the largest frame: a record that fills the 2 MiB batch
		// buffer, or that batch compressed (LZ4 adds at most 1/255 and 16 bytes), with its length
		// words. The network buffer is larger to leave room for TLS overhead.
		int appBufSize = buffer.length + 16 * 1024;
		int netBufSize = appBufSize + 512 * 1024;
		decryptedWriteBuf = ByteBuffer.allocate(appBufSize);		
		encryptedWriteBuf = ByteBuffer.allocate(netBufSize);
	}

	@Override
	public void writeHeader(byte[] entry) throws Exception {
		copyDataToWriteBuf(entry);                    
		encryptAndWrite();
	}

	@Override
	public int write(byte[] data) throws Exception {
		// As in SocketWriter.write: a null record is not sent, and one that would not fit in the
		// batch buffer with its length is dropped.
		if (data == null) {
			return 1;
		}
		// Example: the buffer is 2097152 bytes, so any record above 2097148 bytes is dropped,
		// leaving 4 bytes for its length. Every path returns 1, so the result does not tell a
		// dropped record from a sent one.
		if (data.length > buffer.length - 4) {
			LOGGER.log(Level.INFO, "Discarding a log as its more than 2MB for {0}.", getUniqueKey());
			return 1;
		}
		handleWriteOperation(data);
		return 1;
	}

	@Override
	public void close() throws Exception {
		// Once the engine is dropped and the handshake flag is cleared, open must run again before
		// anything more can be written.
		sslEngine = null;
		if(selector != null){
			SocketConnectionManager.getSelectorVsSSLEngine().remove(selector);
		}
      setHandShakeCompleted(false);
      super.close();
	}

	@Override
	public void close(Exception e) throws Exception {
		close();
	}
	
	private void handleWriteOperation(byte[] data) throws Exception {
		if (getSSLSocketWriterConf().isCompressionNeeded()) {
			addToBuffer(data);
		} else {
			copyDataToWriteBuf(data);
			encryptAndWrite();
		}
	}
	
	protected void encryptAndWrite() throws Exception {
		SSLEngineResult sslEngineResult;
		// A single wrap may consume only part of the plaintext, so the loop runs until all of it
		// is wrapped. encryptedWriteBuf is cleared on every round, so afterWrap must be done with
		// its contents before the next wrap.
		while (decryptedWriteBuf.hasRemaining()) {
			encryptedWriteBuf.clear();
			sslEngineResult = sslEngine.wrap(decryptedWriteBuf,
					encryptedWriteBuf);
            SSLUtil.afterWrap(sslEngineResult, selector, encryptedWriteBuf,uniqueKey);
		}
	}
	
	protected void copyDataToWriteBuf(byte[] data){
		copyDataToWriteBuf(data, null, null);
	}
	
	protected void copyDataToWriteBuf(byte[] data, Integer length, String type){
		// Clearing first discards any unsent frame. With a null type, the frame is the data's
		// length followed by the data. Otherwise it starts with the caller's encoded word, and the
		// type bytes sit between that word and the data.
		decryptedWriteBuf.clear();
		decryptedWriteBuf.putInt(type == null ? data.length : length);
		if(type != null){
			decryptedWriteBuf.put(type.getBytes());
		}
		decryptedWriteBuf.put(data);
		decryptedWriteBuf.flip();
	}

	private void addToBuffer(byte[] data) throws Exception {
		// An empty record is never buffered, but it still reaches the flush check below, so it can
		// push out a batch whose time has come.
		if (data.length != 0 && buffer.length - bufferPosition > data.length) {
			bufferPosition = ByteUtil.putByteArrayWithLength(buffer, bufferPosition, data);
		} else if (data.length != 0) {
			setLastMsgSentTime(DateUtil.getCurrentTimeMillis());
			compressAndSend();
			bufferPosition = ByteUtil.putByteArrayWithLength(buffer, bufferPosition, data);
		}
		// Example: a single 3000-byte record passes the 2048 threshold on its own and is sent
		// straight away, so batching only gathers small records.
		if (bufferPosition >= 2048
				|| DateUtil.isTimeReached(getLastMsgSentTime(), 1)) {
			setLastMsgSentTime(DateUtil.getCurrentTimeMillis());
			compressAndSend();
		}
	}

	private void compressAndSend() throws Exception {
		// An empty batch sends nothing, and the timer is not reset here.
		if (bufferPosition == 0) {
			return;
		}
		byte[] compressedBytes = ZipUtil.compress(buffer, bufferPosition);
		copyCompressedDataToWriteBuf(compressedBytes);
		encryptAndWrite();
		LOGGER.log(Level.FINEST, "Data sent :: origLen - {0} , compLen - {1}", new Object[]{bufferPosition, compressedBytes.length});
		resetBufferPosition();
	}
	
	private void copyCompressedDataToWriteBuf(byte[] compressedBytes){
		decryptedWriteBuf.clear();
		// The length word counts the compressed bytes plus the 4-byte original-size word that
		// follows it. Example: 2048 raw bytes compressing to 700 are framed as 704, then 2048,
		// then the 700 bytes.
		decryptedWriteBuf.putInt(compressedBytes.length + 4);
		decryptedWriteBuf.putInt(bufferPosition);
		decryptedWriteBuf.put(compressedBytes);
		decryptedWriteBuf.flip();
	}

	private void resetBufferPosition() {
		bufferPosition = 0;
	}

	public long getLastMsgSentTime() {
		return lastMsgSentTime;
	}

	public void setLastMsgSentTime(long lastMsgSentTime) {
		this.lastMsgSentTime = lastMsgSentTime;
	}
	
	public SSLSocketWriterConf getSSLSocketWriterConf() {
		return (SSLSocketWriterConf) writerConf;
	}

	public boolean isHandShakeCompleted() {
		return isHandShakeCompleted;
	}
	
	public boolean isHandShakeNotCompleted() {
		return !isHandShakeCompleted;
	}

	public void setHandShakeCompleted(boolean isHandShakeCompleted) {
		this.isHandShakeCompleted = isHandShakeCompleted;
	}
}
