package com.zoho.logs.manager;

import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TCP processor of the server: each connection's LogManager is registered with a writer
 * executor of the server, and the services seen are remembered with their org id.
 */
public class MultiMasterConnectionProcessor implements LogConnectionProcessor {

	private static final Map<String, String> SERVICES_WITH_ORGID = new ConcurrentHashMap<>();
	private final String logManagerConfPath;
	private final Logger consoleLogger;

	public MultiMasterConnectionProcessor(String logManagerConfPath, Logger consoleLogger) {
		this.logManagerConfPath = logManagerConfPath;
		this.consoleLogger = consoleLogger;
	}

	public static Map<String, String> getServicesWithOrgID() {
		return SERVICES_WITH_ORGID;
	}

	@Override
	public void postLogManagerCreationOperation(LogManager logManager) {
		consoleLogger.log(Level.INFO, "Established Connection from {0}", logManager.getLogHeaderConf());
	}

	@Override
	public LogManager getLogManager(LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception {
		logManagerProperties.setLogManagerConfPath(logManagerConfPath);
		SERVICES_WITH_ORGID.put(logHeaderConf.getServiceName(), logHeaderConf.getOrgID());
		return LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().handleTCPConnection(logHeaderConf.getLogType(), logHeaderConf, logManagerProperties);
	}

	@Override
	public int getDataType() {
		return 1;
	}

	@Override
	public LogManagerProperties getProperties(LogManagerProperties logManagerProperties, LogHeaderConf logHeaderConf) {
		return logManagerProperties;
	}

	@Override
	public void deRegisterMMAPQueueLogManager(String uniqKey) {
		for (LogManagerWriterExecutor executor : LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().getWriterExecutorList().values()) {
			executor.removeMMAPQueueLogManager(uniqKey);
		}
	}

	/**
	 * The server's TCP records are counted when their writer executor takes them from the queue.
	 */
	@Override
	public void markMessageMetrics(LogHeaderConf conf, int size) {
	}
}
