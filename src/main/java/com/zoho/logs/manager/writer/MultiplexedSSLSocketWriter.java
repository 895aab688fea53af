/*
 * Sends records over a TLS connection obtained from SocketConnectionManager for the host and port,
 * reusing that connection's SSL engine instead of doing a handshake of its own. Each record is
 * framed by a 4-byte word that packs its length, the log type length and flag bits, followed by
 * the log type bytes and then the data. writeHeader sends a multiplex header JSON ahead of the log
 * header itself. Closing sends a CLOSE frame flagged in bit 30 and then calls
 * SocketConnectionManager.close, whereas I/O failures remove the connection instead.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.SocketConnectionManager;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedSelectorException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiplexedSSLSocketWriter extends SSLSocketWriter {

	private static final Logger LOGGER = Logger.getLogger(MultiplexedSSLSocketWriter.class
			.getName());
	String logType = null;
	int logTypeLength = 0;

	public MultiplexedSSLSocketWriter(LogManager logManager, WriterConf writerConf) {
		super(logManager, writerConf);
		// The log type is fixed at construction. Its length occupies bits 23 and up of every
		// length word, so the data length has to stay below 2^23 (8 MiB) to keep the two fields
		// from overlapping.
		logType = logManager.getLogHeaderConf().getLogType();
		logTypeLength = logType.length();
	}

	@Override
	public void open() throws Exception {
		initializeHostAndPort();
		selector = SocketConnectionManager.getSocketConnection(logManager, host, port);
		if (selector == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR_OPENING_LOG_WRITER, "CANNOT_OBTAIN_CONNECTION");
		}
		// While this is false, write marks frames with bit 31 as header frames.
		isHeaderWritten = false;
		sslEngine = SocketConnectionManager.getSSLEngine(selector);
		LogManagerUtil.setDomainSuffix(getSocketWriterConf().getDomainSuffix());
	}

	@Override
	public void writeHeader(byte[] entry) throws Exception {
		// The multiplex header goes out first, framed by its plain length with no log type.
		writeMultiplexHeader();
		LOGGER.log(Level.INFO, "Log Header is {0}", LogHeaderConf.getHeaderForLog(entry));
		write(entry);
	}
	
	private void writeMultiplexHeader() throws Exception{
		byte[] multiHeader = getMultiHeader(logManager.getLogHeaderConf());
		LOGGER.log(Level.INFO, "MultiplexLog Header is {0} for {1}",new Object[] {multiHeader,logManager.getLogHeaderConf().getUniqueKey()});
		super.copyDataToWriteBuf(multiHeader);                    
		write(false);
	}

	@Override
	public int write(byte[] data) throws Exception {
		// Example: a 200-byte record with the 6-character type "access" gives 200 | (6 << 23) =
		// 50331848. Before the header is written, bit 31 is also set, which makes the int
		// negative.
		int encodeLength = data.length;
		encodeLength =  encodeLength | (logTypeLength << 23); 
		// Empty records return 1 without sending anything.
		if (data == null || data.length == 0) {
			return 1;
		}
		if (!isHeaderWritten) {
			encodeLength = encodeLength | (1 << 31);
			LOGGER.log(Level.INFO, "Log Header is {0}", LogHeaderConf.getHeaderForLog(data));
		}
		super.copyDataToWriteBuf(data, encodeLength, logType);                    
		write(false);
		return getWriteSuccessStatus();
	}

	private void write(boolean isClose) throws Exception {
		// Wrapping holds the engine's lock, so writers that use the same engine cannot interleave
		// their frames. When isClose is true, the connection is closed while the lock is still
		// held, after the CLOSE frame has been wrapped and handed on.
		synchronized (sslEngine) {
			super.encryptAndWrite();
			if(isClose){
				LOGGER.log(Level.FINER, "Closing the socket channel for LogManager:{0}",getLogManager().getLogHeaderConf().getUniqueKey());
				SocketConnectionManager.close(selector,getLogManager().getLogHeaderConf(),host, port);
			}
		}
	}

	@Override
	public void close() throws Exception {
		// A CLOSE frame is sent only after a header went out; otherwise nothing is sent.
		if (isHeaderWritten) {
			sendClose();
		}
	}

	@Override
	public void close(Exception e) throws Exception {
		// Socket, I/O and closed-selector errors remove the connection without sending CLOSE.
		// Errors recognised by isSocketLogException leave the socket open, and any other error
		// goes through close().
		if (e instanceof SocketException || e instanceof IOException || e instanceof ClosedSelectorException ) {
			LOGGER.log(Level.INFO, "Socket Connection Removed:{0}",selector);
			SocketConnectionManager.remove(selector,getLogManager().getLogHeaderConf(),host, port);
		} else if(isSocketLogException(e)){
			LOGGER.log(Level.INFO, "Channel not ready. Not closing the socket");
		} else {
			LOGGER.log(Level.INFO, "Socket Connection Not Removed");
			close();
		}
	}

	private void sendClose() {
		byte[] data = "CLOSE".getBytes();
		int encodeLength = data.length;
		encodeLength =  encodeLength | (logTypeLength << 23);
		// Bit 30 marks the frame as a close signal. With "CLOSE" (5 bytes) and a 6-character type,
		// the word is 5 | (6 << 23) | (1 << 30).
		encodeLength = encodeLength | (1 << 30); 
		super.copyDataToWriteBuf(data, encodeLength, logType);                    
		LOGGER.log(Level.FINER, "LogMessage length is {0} Type :{1}",new Object[] {data.length,logType});
		try {
			write(true);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to send close signal due to {0} " , e.getMessage());
		}
	}
	
	/**
	 * The header JSON carries logtype "multiplex" and mxversion 1, and orgid is added only when
	 * the header conf has one.
	 */
	private static byte[] getMultiHeader(LogHeaderConf logHeaderConf){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("servicename", logHeaderConf.getServiceName());
		jsonObject.put("account", logHeaderConf.getAccount());
		jsonObject.put("logtype", "multiplex");
		jsonObject.put("header", "DUMMY");		
		jsonObject.put("appip", logHeaderConf.getAppIpAddress());		
		jsonObject.put("mxversion", 1);
		if(logHeaderConf.getOrgId()!=null){
			jsonObject.put("orgid", logHeaderConf.getOrgId());		
		}
		jsonObject.put("messageformat", logHeaderConf.getLogFormat().getDisplayName());
		return jsonObject.toByteArray();
	}
}
