/*
 * Accepts log connections and turns the bytes read from each one into log messages, which go to a
 * LogManager or a queue. newConnection attaches a map to every connection. In multimaster mode it
 * also stores a length-framed or delimiter-framed TCP processor in that map, chosen by the port's
 * configuration. read then routes each buffer by the processor's data type. UDP buffers go to a
 * thread-local queue. TCP buffers go to that framing processor in multimaster mode; otherwise they
 * go to a LogManager built from the first framed message as a header. Every other type takes the
 * syslog path, whose LogManager is built without a header. close stops a TCP connection's
 * LogManager and drops split bytes, and a static set collects multimaster test messages for
 * reporting.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.communication.buffer.registry.BufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.DelimiterFramedTCPLogProcessor;
import com.zoho.logs.manager.communication.buffer.registry.LengthFramedTCPLogProcessor;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MultimasterTCPLogProcessor;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.util.MMThreadLocal;
import com.zoho.logs.common.util.ServerIdentifier;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LogConnectionHandler will be receiving the Log Connections from the Clients and will send the received
 * Log Data to the Appropriate Log Managers.
 */
public class LogConnectionHandler implements ConnectionHandler{

	private static final Logger LOGGER = Logger.getLogger(LogConnectionHandler.class.getName());
	
	/**
	 * Keys of the per-connection map attached in newConnection; REGISTRY holds the framing buffer
	 * registry and LOGMANAGER the manager built for the connection.
	 */
	private static final String REGISTRY = "registry";
	private static final String LOGMANAGER = "logmanager";  
	
	/**
	 * Compared with the processor's getDataType() in read and close; any value other than UDP and
	 * TCP, websocket included, falls to the syslog path in read.
	 */
	public static final int DATA_TYPE_TCP = 1;
	public static final int DATA_TYPE_UDP = 2;
	public static final int DATA_TYPE_SYSLOGTCP = 3;
	public static final int DATA_TYPE_WEBSOCKET = 4;
	/**
	 * Source tags set on the parsed header in createLogManager; SOURCE_UDP there also means no
	 * channel or SSL engine is attached.
	 */
	public static final String SOURCE_TCP = "TCP";
	public static final String SOURCE_UDP = "UDP";
	public static final String SOURCE_SYSLOGTCP = "SYSLOGTCP";
	public static final String SOURCE_WEBSOCKET = "WEBSOCKET";
	
	private LogConnectionProcessor connectionProcessor;
	
	public static final String LOG_PROCESSOR = "logProcessor";
	public static final String SYSLOG_UID_NEW  = "1";
	/**
	 * The UID as length-prefixed bytes; its size is the first term of MESSAGE_META_LENGTH.
	 */
	public static final byte[] SYSLOG_UID_NEW_BYTES_WITH_LENGTH = ByteUtil.stringToBytesWithLength(SYSLOG_UID_NEW);  
	
	public static final int SIZE_OF_PORT_INFO = Integer.BYTES;
	public static final int SIZE_OF_IPADDRESS = Integer.BYTES;
	public static final int SIZE_OF_MESSAGE_LENGTH = Integer.BYTES;
	/**
	 * Room before each message's data: the prefixed UID plus port, IP address and message length
	 * as 4-byte ints; processUDPMessage subtracts it from the buffer size and isTestMessage skips
	 * it to reach the text.
	 */
	public static final int MESSAGE_META_LENGTH = LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length + SIZE_OF_PORT_INFO + SIZE_OF_IPADDRESS + SIZE_OF_MESSAGE_LENGTH;;
	/**
	 * Prefix the TCP processors skip and then fill in front of each message; the same room
	 * CommunicationUtil.readFromChannelPlain reserves before the data it reads.
	 */
	public static final int TCP_META_LENGTH = MESSAGE_META_LENGTH;

	public static final String DOMAIN_TEST = "Domain Test";
	public static final String LB_VIP_TEST = "VIP Test";
	public static final String MM_IP_TEST = "MM IP Test";
	/**
	 * Static, so it is shared by every handler instance and thread; it holds one "message:port"
	 * string per distinct test message, so repeats are stored once.
	 */
	private static Set<Object> mmPortStats = ConcurrentHashMap.newKeySet();

	/**
	 * Split widths handed to the registry for multiplexed connections: a single entry of 1 byte,
	 * which processLogMessages reads as the key for multiplex versions other than 1.
	 */
	private static final List<Integer> SPLIT_BYTES_LEN = new ArrayList<Integer>() {{
		  add(1);
		}};
	
	public LogConnectionHandler(LogConnectionProcessor connectionProcessor){
		super();
		this.connectionProcessor = connectionProcessor;
	}
	
	@Override
	public void newConnection(ConnectionInfo connectionInfo) throws Exception{
		LOGGER.log(Level.INFO, "New Connection Received {0}", connectionInfo.getDisplayStr());
		// The map is attached even outside multimaster mode; the later TCP and syslog paths call
		// get on it without a null check.
		Map<String,Object> map = new HashMap<String,Object>();
		if(ServerIdentifier.isMultiMaster()) {
			int port=connectionInfo.getPortOperationObj().getPortOptions().getPort();
			MultimasterTCPLogProcessor messageProcessor=null;
			// The framing kind is chosen once per connection from its listening port, and every
			// later buffer on this connection goes through the same processor instance.
			if(CommonMMOrServerConf.confObj.isDelimiterBasedFraming(port)) {
        		messageProcessor = new DelimiterFramedTCPLogProcessor(connectionInfo);
        	}
        	else {
        		messageProcessor = new LengthFramedTCPLogProcessor(connectionInfo);
        	}
			map.put(LOG_PROCESSOR,messageProcessor);
			// A failure updating the count is only logged, so the connection still opens; close
			// decrements the same count when a processor is present.
			try {
				MMThreadLocal.getTCPQueue().getStats().incrementNumberOfTCPConnections();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception when updating connection stats ", e);
			}
		}
		connectionInfo.setObj(map);
	}
	
	public void read(ConnectionInfo connectionInfo, ByteBuffer buffer) throws Exception{
		try{
			if(this.connectionProcessor.getDataType() == DATA_TYPE_UDP){
				processUDPMessage(connectionInfo,buffer);
			}
			else if(this.connectionProcessor.getDataType() == DATA_TYPE_TCP){
				processTCPMessage(connectionInfo,buffer);
			}
			else{
				processSyslogTCPMessage(connectionInfo,buffer);
			}
		}catch(NegativeArraySizeException ex){
			throw ex;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception in connection handler type is " +  this.connectionProcessor.getDataType() + " due to ",e);
			throw e;
		}
	}
	
	private void processTCPMessage(ConnectionInfo connectionInfo, ByteBuffer buffer) throws Exception {
		LOGGER.log(Level.FINE, "Processing TCP messages...");
		Map<String,Object> map=(Map)connectionInfo.getObj();
		if(ServerIdentifier.isMultiMaster()){
			MultimasterTCPLogProcessor messageProcessor=map != null ? (MultimasterTCPLogProcessor)map.get(LOG_PROCESSOR) : null;			
			if(messageProcessor!=null) {
				messageProcessor.setBufferData(buffer);
				messageProcessor.processMessages();
			}else {
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_CONFIGURATION, "Log processor not found, unable to process log messages.");
			}
		} else {
			// Outside multimaster mode, the registry is made lazily on the first read and the
			// first framed message is treated as the header.
			LogManager logManager=(LogManager)map.get(LOGMANAGER);
			BufferRegistry bufferRegistry=(BufferRegistry)map.get(REGISTRY);
			if(bufferRegistry==null){
				bufferRegistry = new MessageLenBufferRegistry();
				map.put(REGISTRY,bufferRegistry);
			}
			
			if(logManager==null){
				// While this is null, nothing is created or stored and the next read tries again.
				MessageBytesWrapper headerPacket = bufferRegistry.getFirstMessage(buffer);
				try {
					if(headerPacket!=null){
						logManager=createLogManager(connectionInfo,headerPacket, this.connectionProcessor,SOURCE_TCP);
						LOGGER.log(Level.INFO, " The LogManager inited is {0}, {1}, {2}.", new Object[] { logManager.getLogManagerProperties(), logManager.getLogManagerConf(), logManager.getLogHeaderConf()} );
						// Multiplex and compression settings must be on the registry before
						// processLogMessages splits the rest of this buffer, which may still hold
						// messages after the header.
						if(logManager.getLogHeaderConf().isMultiplexed()){
							LOGGER.log(Level.INFO, "LogManager {0} IsMultiplexed {1},So splitting bytes in BufferRegistry itself", new Object[]{logManager.getLogHeaderConf().getUniqueKey(),logManager.getLogHeaderConf().isMultiplexed()});
							bufferRegistry.setMultiplexConfig(SPLIT_BYTES_LEN, logManager.getLogHeaderConf().getMultiplexVersion());
						}
						bufferRegistry.setCompressedData(logManager.getLogHeaderConf().isCompressed());
						this.connectionProcessor.postLogManagerCreationOperation(logManager);
						// Stored only after the post-creation step succeeds; if that step throws a
						// LogException, the manager is not kept and the next read builds a fresh
						// one.
						map.put(LOGMANAGER,logManager);
						processLogMessages(connectionInfo,bufferRegistry,buffer,logManager, false);
					}
				} catch (LogException le) {
					// A header rejected with an invalid log type or invalid header is answered
					// with an ack carrying the header bytes; other LogExceptions propagate to
					// read.
					handleLogException(connectionInfo, headerPacket.getMessage(), le);
				}
				
			}else{
				processLogMessages(connectionInfo,bufferRegistry,buffer,logManager, false);
			}
		}    	
	}

	private void processUDPMessage(ConnectionInfo connectionInfo, ByteBuffer buffer) throws Exception {
		try {
			// Example: MESSAGE_META_LENGTH + 20 remaining bytes give dataLength 20, which is
			// queued unless it decodes as a test message; one data byte or fewer is dropped.
			int dataLength=buffer.remaining()-MESSAGE_META_LENGTH;
			if(dataLength <= 1){
				return;
			}
			// Short multimaster test messages are counted and not queued
			if (dataLength < 30 && isTestMessage(buffer, 0, dataLength, connectionInfo.getPortOperationObj().getPortOptions().getPort())) {
				return;
			}
			MMThreadLocal.getUDPQueue().offer(buffer);
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while oferring to queue", e);
		}
		MMThreadLocal.udpProcessTimerStop();
		MMThreadLocal.udpProcessTimerStart();
    }
	
	private void processSyslogTCPMessage(ConnectionInfo connectionInfo,ByteBuffer buffer) throws Exception {
		LOGGER.log(Level.FINER, "Processing SysLogTCP messages...");
		Map<String,Object> map=(Map)connectionInfo.getObj();
		LogManager logManager=(LogManager)map.get(LOGMANAGER);
		if(logManager==null){
			// Syslog managers are created with no header, so createLogManager parses nothing and
			// sets no queue; the registry kind is picked from the first buffer and kept for the
			// connection.
			logManager = createLogManager(connectionInfo,null, this.connectionProcessor,SOURCE_SYSLOGTCP);
			map.put(LOGMANAGER, logManager);
			map.put(REGISTRY,CommunicationUtil.getBufferRegistry(buffer));
		}
		
		BufferRegistry bufferRegistry=(BufferRegistry)map.get(REGISTRY);	
		try {
			processLogMessages(connectionInfo, bufferRegistry, buffer, logManager, true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in handler due to ", e);
			throw e;
		}
	}

	private void processLogMessages(ConnectionInfo connectionInfo,BufferRegistry bufferRegistry,ByteBuffer data, LogManager logManager, boolean isSyslog) throws Exception
	{
		// Checked before splitting, so with a closed manager this buffer's bytes are never split
		// and read sees the exception.
		if(logManager.isConnectionClosed())
		{
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOGMANANGER_CONNECTIONCLOSED, "Can't log as logmanager connection closed property set to true for " + logManager.getLogHeaderConf().getUniqueKey());
		}
		List<MessageBytesWrapper> messageList = bufferRegistry.getLogMessages(data);
		if(messageList.isEmpty()){
			return;
		}
		// Each message is metered and logged on its own; a LogException on one is handled and the
		// loop goes on to the next, unless handleLogException rethrows it.
		for( MessageBytesWrapper messageBytes : messageList) {
			try{
				this.connectionProcessor.markMessageMetrics(logManager.getLogHeaderConf(), messageBytes.getMessage().length);
				if(logManager.getLogHeaderConf().isMultiplexed()){
					// Version 1 passes the whole wrapper to the manager; other versions pass, as
					// the first argument, the single byte split off by SPLIT_BYTES_LEN.
					if(logManager.getLogHeaderConf().getMultiplexVersion() == 1){
						logManager.log(null, messageBytes.getMessage(), messageBytes);
					}
					else{
						logManager.log(((byte[]) messageBytes.getByteArrList().get(0))[0], messageBytes.getMessage(), null);
					}
				}else{
					logManager.log(messageBytes.getMessage());
				}
			}catch(LogException le){
				handleLogException(connectionInfo, messageBytes.getMessage(), le);
			}
		}

	}
	
	private static void handleLogException(ConnectionInfo connectionInfo, byte[] message, LogException le) throws Exception {
		LOGGER.log(Level.SEVERE,"LogException in connection handler ",le);
		// Only these three codes are answered on the channel and swallowed; any other LogException
		// is rethrown. The rejected bytes are decoded with the platform default charset for the
		// ack.
		if( le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_LOG_TYPE)||
				le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.LOGTYPE_NOT_CONFIGURED) )
		{
			LOGGER.log(Level.INFO, "LogManager exception thrown in LogConnectionHandler {0}", le.getMessage());
			CommunicationUtil.sendAck(connectionInfo.getLogChannel(),LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_LOGTYPE.getErrorCode(),"Invalid logType" ,new String(message),connectionInfo.getSSLEngine());
		}
		else if (le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED))
		{
			CommunicationUtil.sendAck(connectionInfo.getLogChannel(),LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_HEADER.getErrorCode() ,"Invalid header",new String(message),connectionInfo.getSSLEngine());
		}
		else
		{
			throw le;
		}
	}
	
	private static LogManager createLogManager(ConnectionInfo connectionInfo, MessageBytesWrapper messageBytes, LogConnectionProcessor connectionHandler,String source) throws Exception 
	{
		LogHeaderConf logHeaderConf = null;
		LogManagerProperties logManagerProperties = new LogManagerProperties();
		// With a header, the remote IP goes into header parsing and the queue is picked from the
		// parsed header; without one, both the header conf and the queue stay null.
		if(messageBytes!=null){
			InetSocketAddress remoteAddress = connectionInfo.getLogChannel().getRemoteAddress();
			String remoteIP = remoteAddress.getAddress().getHostAddress();
			logHeaderConf = LogManagerUtil.getLogHeaderConf(messageBytes.getMessage(), remoteIP);
			logHeaderConf.setSource(source);
			logManagerProperties.setQueue(QueueFactory.getMMapQueue(logHeaderConf));
		}
		// UDP-sourced managers get neither the channel nor the SSL engine.
		if(!source.equals(SOURCE_UDP)) {
			logManagerProperties.setLogChannel(connectionInfo.getLogChannel());
			logManagerProperties.setSslEngine(connectionInfo.getSSLEngine());	
		}
		LOGGER.log(Level.INFO, "The LogManagerProperties inited from channel is {0} LogHeaderConf {1}", new Object[] {logManagerProperties, logHeaderConf});

		LogManager logManager = connectionHandler.getLogManager(logHeaderConf, logManagerProperties );
		return logManager;
	}

	public void close(ConnectionInfo connectionInfo) {
		LOGGER.log(Level.INFO, "Connection Closed {0}", connectionInfo.getDisplayStr());
		try {
			// Only TCP-type handlers go past this point; the others return right after the log
			// line.
			if(this.connectionProcessor.getDataType() != DATA_TYPE_TCP) {
				return;
			}
			Map<String,Object> map=(Map)connectionInfo.getObj();
			LogManager logManager=map != null ? (LogManager)map.get(LOGMANAGER) : null;
			MultimasterTCPLogProcessor messageProcessor=map != null ? (MultimasterTCPLogProcessor)map.get(LOG_PROCESSOR) : null;
			// Resetting split bytes and decrementing the count mirror the processor and the
			// increment set up in newConnection.
			if(messageProcessor!=null) {
				LOGGER.log(Level.FINE, "Connection closed so dropping the split messages");
				messageProcessor.resetSplitBytes();
				MMThreadLocal.getTCPQueue().getStats().decrementNumberOfTCPConnections();
			}
			if(logManager != null){
				LOGGER.log(Level.INFO,"stopLogManagerAsync() called from {0}",logManager.getLogHeaderConf().getUniqueKey());
				logManager.stopLogManagerAsync(); 
			}else{
				LOGGER.log(Level.INFO,"No Log Manager created but channel to LogServer is closed for {0}", connectionInfo.getDisplayStr());
			}
			
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while closing LogManager Resources",ex);
		}
	}
	
	@Override
	public void exceptionCaught(ConnectionInfo connectionInfo, Throwable cause) {
		// Only logs, choosing the message by whether a manager exists; the connection and its
		// manager are left as they are.
		Map<String,Object> map=(Map)connectionInfo.getObj();
		LogManager logManager=(LogManager)map.get(LOGMANAGER);
		if(logManager == null){
			String errMsg = "No Log Manager created but exception received for " + connectionInfo.getDisplayStr();
			LOGGER.log(Level.SEVERE,errMsg,cause);
		}else{
			String errMsg = "Exception received for logmanager " + logManager.getLogHeaderConf().getUniqueKey();
			LOGGER.log(Level.SEVERE,errMsg,cause);
		}
	}

	@Override
	public LogConnectionProcessor getProcessor() {
		return this.connectionProcessor;
	}

	/**
	 * Decodes msgLength bytes after the metadata at basePosition as UTF-8 and matches the text
	 * before the first colon. Example: "Domain Test: web1" on port 5000 gives tag id "web1:5000",
	 * stores "Domain Test: web1:5000" and returns true. A match leaves the position past the
	 * metadata. A miss resets the position to basePosition and returns false. So does any
	 * exception, such as text with no colon, where parts[1] fails.
	 */
	public static boolean isTestMessage(ByteBuffer byteBuffer, int basePosition, int msgLength, int port) {
		try {
			if(!ServerIdentifier.isMultiMaster()){
				return false;
			}
			byteBuffer.position(basePosition + LogConnectionHandler.MESSAGE_META_LENGTH);
			ByteBuffer messageBuffer = byteBuffer.slice();
			messageBuffer.limit(msgLength);
			String testMessage = StandardCharsets.UTF_8.decode(messageBuffer).toString();
			String[] parts = testMessage.split(":");
			String messagePart = parts[0].trim();
			switch (messagePart) {
				case DOMAIN_TEST:
				case LB_VIP_TEST:
				case MM_IP_TEST: {
					HashMap<String, String> tag = new HashMap<>();
					tag.put("id", parts[1].trim() + ":" + port);
					populateStats(testMessage + ":" + port);
					LOGGER.log(Level.INFO, "Multimaster test message {0} is received in port {1}",new Object[] {testMessage, port});
					LogCounter mmPortMonitoringCounter = (LogCounter) AgentMetricsRegistry.getOrAddCounter("PortMonitoring", messagePart, "messageCount", tag, false);
					mmPortMonitoringCounter.inc();
					return true;
				}
				default:
					break;
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured when validating Test Log", e);
		}
		byteBuffer.position(basePosition);
		return false;
	}

	private static void populateStats(String testMessage) {
		mmPortStats.add(testMessage);
	}

	/**
	 * Puts the shared static set under the "result" key; clearStats empties that same set.
	 */
	public static JSONObject getStats() {
		JSONObject result = new JSONObject();
		result.put("result", mmPortStats);
		return result;
	}

	public static void clearStats() {
		mmPortStats.clear();
	}

	public static void logTestDataStats() {
		LOGGER.log(Level.INFO, "Test Logs Stats: {0}", new Object[]{mmPortStats});
	}
}
