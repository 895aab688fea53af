package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.queue.LogLinkedBlockingQueue;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.reader.LogReader;
import com.zoho.logs.manager.reader.SocketResponseReader;
import com.zoho.logs.manager.stats.LogServerStats;
import com.zoho.logs.manager.stats.LogWriterStats;
import com.zoho.logs.manager.util.MessageNotifier;
import com.zoho.logs.manager.writer.JSONLogDataFormatter;
import com.zoho.logs.manager.writer.LogDataFormatter;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.manager.writer.WriterConf;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the records of one source (a client connection, or a key of a shared queue) into the
 * queues of its writers and, called by its writer executor, writes them.
 *
 * Its writers are those of the log type's section of logmanager.yaml (else of "generic"):
 * each entry "writerN" is a primary writer and "secondaryN_M" its M-th secondary. An entry's
 * "type" names the writer: a class name, or a short name X for com.zoho.logs.manager.writer.XWriter
 * ("file", "kafka", "socket", "SSLSocket", "multiplexedSocket"). Its settings class is the
 * writer class's name + "Conf" (looked up through the superclasses, else WriterConf). An optional
 * "formatter" names the LogDataFormatter class (a simple name is looked up in the writer package).
 */
public class LogManager {

	private static final Logger LOGGER = Logger.getLogger(LogManager.class.getName());
	private static final String WRITER_PACKAGE = "com.zoho.logs.manager.writer.";

	private final String logConfName;
	private final Map<String, Object> logManagerConf;
	private final LogWriterHandler logWriterHandler = new LogWriterHandler();
	private final LogWriterStats logManagerStats = new LogWriterStats(LogServerStats.getTotal());
	private LogManagerProperties logManagerProperties;
	private LogHeaderConf logHeaderConf;
	private boolean isLBQueue;
	private volatile boolean connectionClosed;
	private volatile boolean stopped;
	private MessageNotifier messageNotifier;
	private SocketResponseReader socketResponseReader;
	private volatile LogManagerResponse logManagerResponse;
	private LogReader logReader;
	private LogDataFormatter readFormatter;
	private long lastStatsTime = DateTimeUtil.getCurrentTimeMillis();

	private LogManager(String logConfName, Map<String, Object> logManagerConf, LogManagerProperties logManagerProperties, LogHeaderConf logHeaderConf) {
		this.logConfName = logConfName;
		this.logManagerConf = logManagerConf;
		this.logManagerProperties = logManagerProperties;
		this.logHeaderConf = logHeaderConf;
	}

	public static LogManager getLogManager(String logConfName, LogManagerProperties logManagerProperties, LogHeaderConf logHeaderConf) throws Exception {
		if (logManagerProperties.getLogManagerConfPath() == null && LogManagerUtil.getLogManagerConfFilePath() == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP, "No logmanager conf for " + logHeaderConf.getUniqueKey());
		}
		Map confMap = LogManagerUtil.getLogManagerConfMap(logConfName, logManagerProperties);
		Map<String, Object> section = (Map<String, Object>) confMap.get(logConfName);
		if (section == null) {
			section = (Map<String, Object>) confMap.get("generic");
		}
		if (section == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOGTYPE_NOT_CONFIGURED, "No writers configured for " + logConfName);
		}
		LogManager logManager = new LogManager(logConfName, section, logManagerProperties, logHeaderConf);
		logManager.initWriters();
		logManager.initLMReaderHandler();
		logManager.initLMReadFormater();
		if (LogManagerUtil.getConnectionProcessor() != null) {
			LogManagerUtil.getConnectionProcessor().postLogManagerCreationOperation(logManager);
		}
		LOGGER.log(Level.INFO, "LogManager created for {0} from section {1}", new Object[]{logHeaderConf.getUniqueKey(), logConfName});
		return logManager;
	}

	private void initWriters() throws Exception {
		for (Map.Entry<String, Object> entry : logManagerConf.entrySet()) {
			if (!entry.getKey().startsWith("writer")) {
				continue;
			}
			LogWriter primary = createWriter((Map<String, Object>) entry.getValue());
			String secondaryPrefix = "secondary" + entry.getKey().substring("writer".length()) + "_";
			for (Map.Entry<String, Object> secondary : logManagerConf.entrySet()) {
				if (secondary.getKey().startsWith(secondaryPrefix)) {
					primary.addSecondaryLogWriter(createWriter((Map<String, Object>) secondary.getValue()));
				}
			}
			LogQueue queue = logManagerProperties.getQueue();
			if (queue == null) {
				queue = QueueFactory.getLogQueue(1, logHeaderConf.getUniqueKey(), primary.getWriterConf().getQueueSize());
			}
			isLBQueue = queue instanceof LogLinkedBlockingQueue;
			LogWriterRegistry registry = new LogWriterRegistry(primary, queue, logManagerStats);
			primary.setRegistry(registry);
			for (int i = 0; i < primary.getSecondaryWritersCount(); i++) {
				primary.getSecondLogWriterByIndex(i).setRegistry(registry);
			}
			logWriterHandler.addLogWriterRegistry(registry);
		}
		if (logWriterHandler.getLogWriterRegistryList().isEmpty()) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOGTYPE_NOT_CONFIGURED, "No writers configured for " + logConfName);
		}
	}

	private LogWriter createWriter(Map<String, Object> params) throws Exception {
		String type = String.valueOf(params.get("type"));
		Class<?> writerClass = Class.forName(type.contains(".") ? type : WRITER_PACKAGE + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Writer");
		try {
			WriterConf writerConf = (WriterConf) getConfClass(writerClass).getConstructor(LogManager.class, Map.class).newInstance(this, new HashMap<>(params));
			LogWriter writer = (LogWriter) writerClass.getConstructor(LogManager.class, WriterConf.class).newInstance(this, writerConf);
			Object formatter = params.get("formatter");
			if (formatter != null) {
				String name = formatter.toString();
				writer.setDataFormatter((LogDataFormatter) Class.forName(name.contains(".") ? name : WRITER_PACKAGE + name).getConstructor(LogWriter.class).newInstance(writer));
			}
			return writer;
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static Class<?> getConfClass(Class<?> writerClass) {
		for (Class<?> c = writerClass; c != null; c = c.getSuperclass()) {
			try {
				return Class.forName(c.getName() + "Conf");
			} catch (ClassNotFoundException e) {
				// the superclass may have one
			}
		}
		return WriterConf.class;
	}

	public static byte[] formatData(LogWriter logWriter, byte[] data) throws Exception {
		return formatData(logWriter, data, false);
	}

	public static byte[] formatData(LogWriter logWriter, byte[] data, boolean isHeader) throws Exception {
		LogDataFormatter formatter = logWriter.getDataFormatter();
		if (formatter == null) {
			return data;
		}
		return isHeader ? formatter.formatHeader(data) : formatter.formatData(data);
	}

	/**
	 * Queues the record for every writer chain and wakes the executor.
	 */
	public void log(byte[] data) throws Exception {
		for (LogWriterRegistry registry : logWriterHandler.getLogWriterRegistryList()) {
			LogWriterHandlerUtil.log(data, logHeaderConf.getUniqueKeyAsBytes(), registry);
		}
		if (messageNotifier != null) {
			messageNotifier.wakeUp();
		}
	}

	/**
	 * A record of a multiplexed connection: queued as the connection's own.
	 */
	public void log(Byte splitByte, byte[] message, MessageBytesWrapper messageBytes) throws Exception {
		log(message);
	}

	/**
	 * One write cycle of every writer chain; returns the sum of their statuses (0 when nothing was
	 * written).
	 */
	public int write() throws Exception {
		int status = 0;
		for (LogWriterRegistry registry : logWriterHandler.getLogWriterRegistryList()) {
			synchronized (registry) {
				logManagerProperties.updateWriteStatus(0);
				registry.getLogWriterProcessor().write();
				status += logManagerProperties.getWriteStatus();
			}
		}
		logStatsIfNeeded();
		return status;
	}

	/**
	 * Writes the bytes straight to the writer in use of every chain (keep-alive and control
	 * packets).
	 */
	public int write(byte[] data) throws Exception {
		int status = 0;
		for (LogWriterRegistry registry : logWriterHandler.getLogWriterRegistryList()) {
			synchronized (registry) {
				status += registry.getLogWriter().writeLogData(data, logHeaderConf.getUniqueKey());
			}
		}
		return status;
	}

	private void logStatsIfNeeded() {
		long now = DateTimeUtil.getCurrentTimeMillis();
		if (now - lastStatsTime < LogManagerHelper.getStatsFrequencyTime()) {
			return;
		}
		lastStatsTime = now;
		LOGGER.log(Level.INFO, "Stats of {0}: read {1}, written {2}, queue full {3}, swaps {4}", new Object[]{logHeaderConf.getUniqueKey(),
				logManagerStats.getReadLogCount(), logManagerStats.getWriterLogCount(), logManagerStats.getQueueFullCount(), logManagerStats.getSwapCount()});
	}

	/**
	 * Takes the server's response, if one came, from the writer's connection; responses follow
	 * the header, so nothing is read before the writer has sent it.
	 */
	public void read() throws Exception {
		if (socketResponseReader != null && logWriterHandler.getLogWriterRegistryList().get(0).getLogWriter().isHeaderWritten()) {
			LogManagerResponse response = socketResponseReader.read();
			if (response != null) {
				logManagerResponse = response;
			}
		}
	}

	public boolean isResponseNotAvailable() {
		return logManagerResponse == null;
	}

	public LogManagerResponse getLogManagerResponse() {
		return logManagerResponse;
	}

	public void setSocketResponseReader(SocketResponseReader socketResponseReader) {
		this.socketResponseReader = socketResponseReader;
	}

	public void setMessageNotifier(MessageNotifier messageNotifier) {
		this.messageNotifier = messageNotifier;
	}

	public void initLMReaderHandler() {
		logReader = logManagerProperties.isReaderNeeded() ? new LogReader(this) : null;
	}

	public void initLMReadFormater() throws Exception {
		readFormatter = logReader != null && logHeaderConf.getHeader() != null ? new JSONLogDataFormatter(logReader) : null;
	}

	/**
	 * Stops writing at once: every chain is closed with its writer in use.
	 */
	public void stopLogManager() {
		stopped = true;
		logWriterHandler.setStopWriting();
		for (LogWriterRegistry registry : logWriterHandler.getLogWriterRegistryList()) {
			registry.setClosed();
			LogWriterHandlerUtil.closeLogWriter(registry.getLogWriter());
		}
		LOGGER.log(Level.INFO, "LogManager {0} stopped", logHeaderConf.getUniqueKey());
	}

	/**
	 * Called once the chain is closed; the LogManager stops with its last chain.
	 */
	public void stopLogManager(LogWriterRegistry closedRegistry) {
		for (LogWriterRegistry registry : logWriterHandler.getLogWriterRegistryList()) {
			if (!registry.isClosed()) {
				return;
			}
		}
		stopped = true;
		logWriterHandler.setStopWriting();
	}

	/**
	 * The source is gone: the executor stops the LogManager once its queues are written.
	 */
	public void stopLogManagerAsync() {
		connectionClosed = true;
	}

	public boolean isLogManagerStopped() {
		return stopped;
	}

	public boolean isConnectionClosed() {
		return connectionClosed;
	}

	public void setConnectionClosed(boolean connectionClosed) {
		this.connectionClosed = connectionClosed;
	}

	public boolean isLBQueue() {
		return isLBQueue;
	}

	public LogHeaderConf getLogHeaderConf() {
		return logHeaderConf;
	}

	public void setLogHeaderConf(LogHeaderConf logHeaderConf) {
		this.logHeaderConf = logHeaderConf;
	}

	public Map<String, Object> getLogManagerConf() {
		return logManagerConf;
	}

	public LogManagerProperties getLogManagerProperties() {
		return logManagerProperties;
	}

	public void updateLogManagerProperties(LogManagerProperties logManagerProperties) {
		this.logManagerProperties = logManagerProperties;
	}

	public LogWriterStats getLogManagerStats() {
		return logManagerStats;
	}

	public String getLogType() {
		return logHeaderConf.getLogType();
	}

	public LogWriterHandler getLogWriterHandler() {
		return logWriterHandler;
	}

	@Override
	public String toString() {
		return "LogManager [" + logHeaderConf.getUniqueKey() + "]";
	}
}
