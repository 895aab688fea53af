/*
 * Hands out one JUL logger per prefix, project, service and log type, each writing through a
 * LocalFileHandler to a file under the agent logs directory. Loggers are cached in a weak-valued
 * map and created under a lock with a second lookup, so concurrent first calls for one name build
 * only one logger. logLocally passes the ZLMap as the single record parameter that the handler's
 * formatter reads.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.logger.CustomLogHandler;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.shaded.com.google.common.collect.MapMaker;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalLoggingManager {
	
	/**
	 * Weak values let an entry drop once nothing else holds the Logger strongly.
	 */
	private static final Map<String, Logger> ID_VS_LOCAL_LOGGER = new MapMaker().weakValues().makeMap();
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());
	
	
	public static Logger getLogger(ProjectServiceLogTypeNames idKey) throws IOException {
			return getLogger(null, idKey);	
	}
	
	public static Logger getLogger(String prefix, ProjectServiceLogTypeNames idKey) throws IOException {
		String loggerName = getLoggerName(prefix, idKey);
		Logger logger = ID_VS_LOCAL_LOGGER.get(loggerName);
		if(logger == null) {
			try (CloseableLock.ResourceLock lock = LOCK.lock()) {
				// Checked again under the lock because another thread may have created the logger
				// after the unlocked lookup.
				logger = ID_VS_LOCAL_LOGGER.get(loggerName);
				if(logger == null) {
					logger = Logger.getLogger(loggerName);
					logger.setUseParentHandlers(false);
					boolean alreadyInit = false;
					for(Handler handler : logger.getHandlers()) {
						if(handler instanceof CustomLogHandler) {
							alreadyInit = true;
							break;
						}
					}
					// A logger that already carries a CustomLogHandler is cached as it is, with no
					// local file handler added.
					if(!alreadyInit) {
						logger.addHandler(new LocalFileHandler(idKey, loggerName, getFileName(loggerName)));
					}
					ID_VS_LOCAL_LOGGER.put(loggerName, logger);
				}
			}
		}
		return logger;
	}

	private static String getLoggerName(String prefix, ProjectServiceLogTypeNames idKey) {
		if(prefix == null || prefix.length() == 0) {
			return idKey.projectName + "-" + idKey.serviceName + "-" + idKey.logTypeName;
		}
		// For example, prefix "p" with project "a", service "b" and type "c" gives "p-a-b-c".
		return prefix + "-" + idKey.projectName + "-" + idKey.serviceName + "-" + idKey.logTypeName;
	}
	
	public static String getFileName(String loggerName) {
		String logsDir = AgentConfigManager.getLogsDir();
		// %g is FileHandler's generation number, so logger "x" rotates across x0.txt, x1.txt and
		// so on.
		String filePattern = logsDir + "/" + loggerName + "%g.txt";

		File logDir = new File(logsDir);
		if(!logDir.exists()) {
			logDir.mkdirs();
		}
		return filePattern;
	}
	
	
	public static void logLocally(String prefix, ProjectServiceLogTypeNames idKey, ZLMap log) throws IOException {
		Logger logger = getLogger(prefix, idKey);
		// SEVERE lets the record through at any logger level short of OFF; the message is null
		// because the formatter reads only the parameter.
		logger.log(Level.SEVERE, null, log);
	}
	
	public static void logLocally(ProjectServiceLogTypeNames idKey, ZLMap log) throws IOException {
		logLocally(null, idKey, log);
	}
}
