/*
 * Writes log records to a socket through an NIO selector, framing each one as a 4-byte big-endian
 * length followed by the record bytes. open resolves host and port from SocketWriterConf and
 * switches to the agent's endpoint when it differs. It then creates the socket and registers a
 * SocketResponseReader for it. write frames a record and sends it on every writable selected
 * channel. close unregisters the reader and closes channel and selector, while rotate and
 * isHostPortModified follow changes of the agent endpoint.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.SocketConnectionManager;
import com.zoho.logs.manager.communication.LogSocketChannel;
import com.zoho.logs.manager.executor.LogManagerSocketReader;
import com.zoho.logs.manager.reader.SocketResponseReader;
import com.zoho.logs.common.util.ServerIdentifier;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketWriter extends LogWriter {
	private static final Logger LOGGER = Logger.getLogger(SocketWriter.class.getName());
	protected Selector selector = null;
	protected int port;
	protected String host;
	protected ByteBuffer[] headerAndData = new ByteBuffer[2];
	/**
	 * Holds only the 4-byte length; MultiplexedSocketWriter replaces it with a buffer that also
	 * fits the log type.
	 */
	ByteBuffer headerBuffer = ByteBuffer.allocate(4);

	public SocketWriter(LogManager logManager, WriterConf writerConf) {
		super(logManager, writerConf);
	}

	@Override
	public int rotate() throws Exception {
		// On a changed agent endpoint, the conf is updated and the rotation time recorded before
		// HOST_PORT_MODIFIED is thrown. The caller sees a failure, but the new endpoint is already
		// stored for the next open.
		if (isHostPortModified()) {
			updateHostAndPort();
			setLastRotatedTime(DateTimeUtil.getCurrentTimeMillis());

			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.HOST_PORT_MODIFIED, "Host port changed");
		}
		setLastRotatedTime(DateTimeUtil.getCurrentTimeMillis());

		return 4;
	}

	public boolean isRotateSupported() {
		// Rotation, and with it endpoint change detection, is off on multi-master servers.
		return !ServerIdentifier.isMultiMaster();
	}

	protected boolean isHostPortModified() throws Exception {
		if (!isRotateSupported()) {
			return false;
		}
		// Without an agent conf the endpoint counts as unchanged. Otherwise the host is compared
		// without its domain suffix and ignoring case, the port exactly, and either one differing
		// is a change.
		if (!ServerIdentifier.isMultiMaster() && logManager.getLogManagerProperties().getAgentConf() != null) {
			return !((SocketWriterConf) writerConf).getHostWithoutSuffix()
					.equalsIgnoreCase(logManager.getLogManagerProperties().getAgentConf().getHost())
					|| ((SocketWriterConf) writerConf).getPort() != logManager.getLogManagerProperties()
							.getAgentConf().getPort();
		}
		return false;
	}

	protected void updateHostAndPort() throws Exception {
		LOGGER.log(Level.INFO, "Old host and port is{0}:{1}, New host and port is {2}:{3}",
				new Object[] { ((SocketWriterConf) writerConf).getHostWithoutSuffix(),
						((SocketWriterConf) writerConf).getPort(),
						logManager.getLogManagerProperties().getAgentConf().getHost(),
						logManager.getLogManagerProperties().getAgentConf().getPort() });
		((SocketWriterConf) writerConf).updateHost(logManager.getLogManagerProperties().getAgentConf().getHost());
		((SocketWriterConf) writerConf).updatePort(logManager.getLogManagerProperties().getAgentConf().getPort());
	}

	@Override
	public boolean isDummyPacketToBeSend() {
		return true;
	}

	@Override
	public void open() throws Exception {
		initializeHostAndPort();
		if (isHostPortModified()) {
			updateHostAndPort();
			// Read again, so the host and port fields hold the agent endpoint just written into
			// the conf.
			initializeHostAndPort();
		}
		selector = SocketConnectionManager.createNIOSocket(host, port);
		isHeaderWritten = false;
		// Each opened socket gets its own response reader; close later removes it from
		// LogManagerSocketReader by selector.
		SocketResponseReader responseReader = new SocketResponseReader(selector);
		logManager.setSocketResponseReader(responseReader);
		LogManagerSocketReader.addSocketReader(responseReader, logManager);
	}

	protected void initializeHostAndPort() throws Exception {
		Object[] hostAndPort = getHostAndPort();
		// Index 1 holds the port, boxed as an Integer by getHostAndPort, so the cast unboxes it.
		this.port = (int) hostAndPort[1];
		host = String.valueOf(hostAndPort[0]);
		LOGGER.log(Level.INFO, "Host is {0}, Port is {1}", new Object[] { host, port });
	}

	public Object[] getHostAndPort() throws Exception {
		Object[] hostAndPort = new Object[2];
		hostAndPort[0] = getSocketWriterConf().getHost();
		hostAndPort[1] = getSocketWriterConf().getPort();
		return hostAndPort;
	}

	@Override
	public int write(byte[] data) throws Exception  {
		// Null and oversized records are dropped with status 1. The limit is 2 MiB, 2097152 bytes,
		// so a record of 2097153 bytes is discarded.
		if (data == null) {
			return 1;
		}
		if (data.length > (2 * 1024 * 1024)) {
			LOGGER.log(Level.INFO, "Discarding a log as its more than 2MB for {0}.", getUniqueKey());
			return 1;
		}
		resetAndSetLogDataHeaderBuffer(headerBuffer, data.length, null);
		setHeaderAndData(headerAndData, headerBuffer, data);
		write();
		return getWriteSuccessStatus();
	}

	private void write() throws Exception {

		// Waits up to 500 ms; with nothing ready and no leftover selected keys the write fails
		// with CHANNEL_NOT_READY, which close(Exception) does not treat as fatal.
		int count = selector.select(500);
		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		if (count == 0 && !it.hasNext()) {
			LOGGER.log(Level.SEVERE, "No channel is ready for write operation");
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY,
					"Channel is not ready within 10 secs"); // No I18N
		}
		// Checked after the select, so a stopped LogManager refuses the record even when a channel
		// is ready.
		if (logManager.isLogManagerStopped()) {
			LOGGER.log(Level.SEVERE, "LogManger is closed. No data will be sent");
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CLOSED,
					"LogManager is stopped, No data will be sent");
		}
		while (it.hasNext()) {
			SelectionKey key = it.next();
			if (key.isWritable()) {
				LogSocketChannel logSocketChannel = new LogSocketChannel(key.channel());
				for (ByteBuffer byteBuf : headerAndData) {
					logSocketChannel.write(byteBuf);
				}
			}
			// Selected keys must be removed by hand, or the same key shows up again on the next
			// select.
			it.remove();
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws Exception {
		LOGGER.log(Level.INFO, "Closing the socketwriter for {0}", uniqueKey);
		// The reader is unregistered before the selector it reads from is closed.
		LogManagerSocketReader.removeSocketReader(selector);
		IOUtil.closeChannelAndSelector(selector, uniqueKey);
	}


	@Override
	public void close(Exception e) throws Exception {
		if (isSocketLogException(e)) {
			LOGGER.log(Level.INFO, "Channel not ready. Not closing the socket");
		}
		else {
			LOGGER.log(Level.INFO, "Socket Connection Removed");
			close();
		}
	}

	/**
	 * Error codes of transient socket conditions; close(Exception) leaves the socket open for
	 * them.
	 */
	private static final Set<ErrorCode> SOCKET_LOG_EXCEPTION_ERROR_CODE = new HashSet<>();

	static {
		SOCKET_LOG_EXCEPTION_ERROR_CODE.add(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY);
		SOCKET_LOG_EXCEPTION_ERROR_CODE.add(LogManagerException.LogManagerErrorCodes.QUEUE_SIZE_REACHED_MAX_THRESHOLD);
		SOCKET_LOG_EXCEPTION_ERROR_CODE.add(LogManagerException.LogManagerErrorCodes.SOCKET_BUFFERSIZE_NOT_AVAILABLE);
	}

	protected static boolean isSocketLogException(Exception e) {
		// Only a LogException carries an error code; any other exception, and null, count as not
		// transient.
		if (e instanceof LogException) {
			return SOCKET_LOG_EXCEPTION_ERROR_CODE.contains(((LogException) e).getErrorCode());

		}
		return false;
	}

	@Override
	public boolean isRetrySupported() {
		return getWriterConf().isRetrySupported();
	}

	public Selector getSelector() {
		return selector;
	}

	protected static void resetAndSetLogDataHeaderBuffer(ByteBuffer buffer, int length, String type) {
		// clear followed by flip leaves position 0 and the limit just past the written bytes,
		// ready for a channel write. The buffer needs room for 4 bytes plus the type's bytes, or
		// put throws BufferOverflowException.
		buffer.clear();
		buffer.putInt(length);
		if (type != null) {
			buffer.put(type.getBytes());
		}
		buffer.flip();
	}

	protected void setHeaderAndData(ByteBuffer[] byteBufArr, ByteBuffer headerBuffer, byte[] data) {
		byteBufArr[0] = headerBuffer;
		// The data array is wrapped, not copied, and both slots are replaced on every call.
		byteBufArr[1] = ByteBuffer.wrap(data);
	}

}
