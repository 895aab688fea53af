/*
 * Masks the response_set-cookie field of JSON access log records before they are written, while
 * headers pass through unchanged. The constructor keeps the writer's LogManager, and the only use
 * of it here is naming the service in a rate-limited log line whenever a record is masked.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.LogException;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccessDetailsFormatter implements LogDataFormatter{

	private static final Logger LOGGER = Logger.getLogger(AccessDetailsFormatter.class.getName());

	LogManager logmanager = null;
	public AccessDetailsFormatter(LogWriter logWriter) throws LogException {
		logmanager = logWriter.getLogManager();
	}

	@Override
	public byte[] formatHeader(byte[] logData) throws Exception {
		return logData;
	}

	@Override
	public byte[] formatData(byte[] logData) throws Exception {
		// Empty records are returned as they are, without parsing.
		if (logData.length <= 0) {
			return logData;
		}
		try {
			JSONObject message = new JSONObject(logData);
			// Records without the cookie field come back as the same array, untouched.
			if (!message.has("response_set-cookie")) {
				return logData;
			}
			// The cookie value is replaced by *** and the record is serialised again.
			message.put("response_set-cookie", "***");
			LoggerUtil.logPerMinute(LOGGER, Level.INFO, "old format data from "
					+ logmanager.getLogManagerProperties().getServiceName(),
					String.valueOf(logmanager.getLogManagerProperties().getServiceName()) + "log");
			logData = message.toByteArray();
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception while formatting data: {0}", new String(logData));
			LOGGER.log(Level.INFO, "Exception while formatting data", e);
		}
		return logData;
	}

}
