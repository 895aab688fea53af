/*
 * Sends log records of one log type over a socket connection obtained from
 * SocketConnectionManager. Each record is prefixed with a 4-byte word that packs its length, the
 * log type's length and flag bits, followed by the log type bytes. open fetches the selector and
 * clears isHeaderWritten. writeHeader first sends a multiplex header JSON built from the record
 * header, then the header record itself, flagged as a header. Every frame goes through
 * write(boolean), which locks the selector; close and close(Exception) either end the stream with
 * a CLOSE frame or drop the connection, depending on the failure.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.SocketConnectionManager;
import com.zoho.logs.manager.communication.LogSocketChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiplexedSocketWriter extends SocketWriter {
	private static final Logger LOGGER = Logger.getLogger(MultiplexedSocketWriter.class.getName());
	private ByteBuffer multiplexHeaderBuffer = ByteBuffer.allocate(4);
	private ByteBuffer closeHeaderBuffer;
	private ByteBuffer[] headerAndCloseData = new ByteBuffer[2];
	private int logTypeLength;
	private String logType;

	public MultiplexedSocketWriter(LogManager logManager, WriterConf writerConf) {
		super(logManager, writerConf);
		this.logType = logManager.getLogHeaderConf().getLogType();
		this.logTypeLength = logType.length();
		// Sized for the 4-byte length word plus the log type, which resetAndSetLogDataHeaderBuffer
		// appends after it; the CLOSE frame has the same layout, so closeHeaderBuffer gets the
		// same size.
		this.headerBuffer = ByteBuffer.allocate(4 + logTypeLength);
		this.closeHeaderBuffer = ByteBuffer.allocate(4+logTypeLength);
	}

	@Override
	public void open() throws Exception {
		initializeHostAndPort();
		if (isHostPortModified()) {
			updateHostAndPort();
		}
		LOGGER.log(Level.INFO, "Host is {0}, Port is {1}", new Object[]{ host, port });
		// A null selector means no connection could be obtained, so open fails here instead of in
		// a later write.
		selector = SocketConnectionManager.getSocketConnection(logManager, host, port);
		if(selector == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR_OPENING_LOG_WRITER,"CANNOT_OBTAIN_CONNECTION");
		}
		isHeaderWritten = false;
		LogManagerUtil.setDomainSuffix(getSocketWriterConf().getDomainSuffix());
	}

	public void writeHeader(byte[] entry) throws Exception {
		writeMultiplexHeader(entry);
		LOGGER.log(Level.INFO, "Log Header is {0}", new LoggerUtil.StringByteArrayWrapper(entry));
		write(entry);
	}

	
	private void writeMultiplexHeader(final byte[] entry) throws Exception {
		// The record is parsed as JSON into a LogHeaderConf, so the entry passed to writeHeader
		// must be a JSON header.
		byte[] multiHeader = getMultiHeader(new LogHeaderConf(new JSONObject(entry)));
		LOGGER.log(Level.INFO, "MultiplexLog Header is {0} for {1}", new Object[]{new LoggerUtil.StringByteArrayWrapper(multiHeader),logManager.getLogHeaderConf().getUniqueKey()});
		// The type is null, so the multiplex header frame carries only its length and no log type
		// bytes.
		resetAndSetLogDataHeaderBuffer(multiplexHeaderBuffer, multiHeader.length, null);
		setHeaderAndData(headerAndData, multiplexHeaderBuffer, multiHeader);
		write(false);
	}


	public int write(byte[] data) throws Exception {
		int encodeLength = data.length;
		// Layout of the prefix word: bits 0-22 hold the data length, bits 23-29 the log type
		// length, bit 30 marks a close frame and bit 31 a header. Example: 100 bytes of type "app"
		// give 100 | (3 << 23) = 25165924; with the header bit set, the int turns negative.
		encodeLength |= (logTypeLength << 23);
		// Empty records are reported with status 1 and never reach the socket.
		if (data.length == 0) {
			return 1;
		}
		if (!isHeaderWritten) {
			// Set while isHeaderWritten is false, so the entry sent by writeHeader goes out as a
			// header frame.
			encodeLength |= (1 << 31);
			LOGGER.log(Level.INFO, "Log Header is {0}", new LoggerUtil.StringByteArrayWrapper(data));
		}

		resetAndSetLogDataHeaderBuffer(headerBuffer, encodeLength, logType);
		setHeaderAndData(headerAndData, headerBuffer, data);
		write(false);
		return getWriteSuccessStatus();
	}


	private void write(boolean isClose) throws Exception {

		// Holding the selector's lock keeps one frame's prefix and data together and stops two
		// threads from selecting on the same selector at once.
		synchronized (selector) {
			int written = 0;

			// Waits at most 500 ms; a zero count with no leftover selected keys ends in
			// CHANNEL_NOT_READY, and close(Exception) keeps the socket open for that error.
			int count = selector.select(500);
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			if (count == 0 && !it.hasNext()) {
				LOGGER.log(Level.SEVERE, "No channel is ready for write operation");
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY, "Channel is not ready within 500 msec");
			}
			// A stopped LogManager refuses ordinary records, but the CLOSE frame still goes out.
			if (logManager.isLogManagerStopped() && !isClose) {
				LOGGER.log(Level.SEVERE, "LogManger is closed. No data will be sent");
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CLOSED, "LogManager is stopped, No data will be sent");
			}

			while (it.hasNext()) {
				SelectionKey key = it.next();
				if (key.isWritable()) {
					ByteBuffer[] byteBufArr = isClose?headerAndCloseData : headerAndData;

					LogSocketChannel logSocketChannel = new LogSocketChannel(key.channel());
					for (ByteBuffer byteBuf : byteBufArr) {
						written = logSocketChannel.write(byteBuf);
					}
				}
				// Removed even when the key is not writable, because the selector never clears its
				// selected-key set by itself.
				it.remove();
			}
			if(isClose) {
				LOGGER.log(Level.FINER,"Closing the socket channel for LogManager:{0}", getLogManager().getLogHeaderConf().getUniqueKey());
				SocketConnectionManager.close(selector,getLogManager().getLogHeaderConf(), host, port);
			}
		}
	}


	public void close() {
		if(isHeaderWritten)
			sendClose();
	}


	@Override
	public void close(Exception e) throws Exception {
		// I/O and closed-selector failures remove the connection from SocketConnectionManager
		// without sending CLOSE. Socket error codes leave it open. Any other error sends CLOSE
		// through close().
		if(e instanceof IOException || e instanceof ClosedSelectorException ) {
			LOGGER.log(Level.INFO, "Socket Connection Removed:{0}", selector);
			SocketConnectionManager.remove(selector,getLogManager().getLogHeaderConf(), host, port);
		}
		else if(isSocketLogException(e)) {
			LOGGER.log(Level.INFO, "Channel not ready. Not closing the socket");
		}
		else {
			LOGGER.log(Level.INFO, "Socket Connection Not Removed");
			close();
		}
	}


	private void sendClose() {
		byte[] data = "CLOSE".getBytes();
		int encryptedLength = data.length;
		encryptedLength |= (logTypeLength << 23);
		// Bit 30 marks a close frame; for type "app", 5 | (3 << 23) | (1 << 30) = 1098907653.
		encryptedLength |= (1 << 30);

		resetAndSetLogDataHeaderBuffer(closeHeaderBuffer, encryptedLength, logType);
		setHeaderAndData(headerAndCloseData, closeHeaderBuffer, data);
		LOGGER.log(Level.FINER, "LogMessage length is {0} Type :{1}", new Object[]{data.length,logType});
		// Failures are only logged, so close() does not throw from here.
		try {
			write(true);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to send close signal due to {0} ", e.toString());
		}
	}


	private static byte[] getMultiHeader(LogHeaderConf header) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("servicename", header.getServiceName());
		jsonObject.put("account", header.getAccount());
		jsonObject.put("logtype", "multiplex");
		jsonObject.put("header", "DUMMY");
		jsonObject.put("appip", header.getAppIpAddress());
		jsonObject.put("mxversion", 1);
		if (header.getOrgId() != null) {
			jsonObject.put("orgid", header.getOrgId());
		}
		jsonObject.put("messageformat", header.getLogFormat().getDisplayName());
		return jsonObject.toByteArray();
	}


}
