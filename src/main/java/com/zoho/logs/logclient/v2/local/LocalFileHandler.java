/*
 * Writes each log record, carried as a ZLMap in the record's first parameter, to rotating local
 * files as one CSV line. The size limit, file count and append mode come from agent config keyed
 * by the handler name and are passed to FileHandler before anything else runs. The header read
 * from config is lowercased to choose the CSV fields and uppercased to form the head line written
 * at the top of each file.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LocalFileHandler extends FileHandler {

	private final LogToCSVTransformer csvTransformer;

	public LocalFileHandler(ProjectServiceLogTypeNames idKey, String handlerName, String defaultPattern) throws IOException, SecurityException {
		this(idKey, handlerName, defaultPattern, null);
	}

	public LocalFileHandler(ProjectServiceLogTypeNames idKey, String handlerName, String defaultPattern, LogToCSVTransformer csvTransformer) throws IOException, SecurityException {
		// The three settings come from static helpers because they must be computed before the
		// superclass constructor runs.
		super(
				defaultPattern,
				getLimit(handlerName),
				getCount(handlerName),
				getAppend(handlerName));
		setFormatter(getFormatter(idKey, handlerName));
		// A null transformer means the fields come from the configured header, and whether
		// unlisted fields are written is looked up by the log type name rather than the handler
		// name.
		if(csvTransformer == null) {
			this.csvTransformer = new LogToCSVTransformer(
					getHeader(idKey, handlerName),
					AgentConfigManager.AGENT_CONFIG.getBoolean(idKey.logTypeName, "local.logging.extrafields"));
		}
		else {
			this.csvTransformer = csvTransformer;
		}
	}

	private static int getLimit(String handlerName) {
		int limitInMB = AgentConfigManager.AGENT_CONFIG.getInt(handlerName, "local.logging.limit.mb");
		// Converts megabytes to the byte limit FileHandler expects, e.g. 10 becomes 10485760.
		return limitInMB * 1024 * 1024;
	}

	private static int getCount(String handlerName) {
		return AgentConfigManager.AGENT_CONFIG.getInt(handlerName, "local.logging.count");
	}

	private static boolean getAppend(String handlerName) {
		return AgentConfigManager.AGENT_CONFIG.getBoolean(handlerName, "local.logging.append");
	}

	protected String getHeader(ProjectServiceLogTypeNames idKey, String handlerName) {
		String userHeader = AgentConfigManager.AGENT_CONFIG.getString(handlerName, "local.logging.header");
		return LogClientUtil.getHeaders(userHeader, idKey.logTypeName).toLowerCase();
	}

	private String getHeader0(ProjectServiceLogTypeNames idKey, String handlerName) {
		String header = getHeader(idKey, handlerName).toUpperCase();
		// Ensures the head line ends in a newline so the first record starts on its own line.
		if(header.endsWith("\n")) return header;
		return header + "\n";
	}

	protected String format(ZLMap log) {
		return csvTransformer.transform(log);
	}

	protected Formatter getFormatter(ProjectServiceLogTypeNames idKey, String handlerName) {
		return new Formatter() {
			@Override
			public String getHead(Handler h) {
				return getHeader0(idKey, handlerName);
			}

			@Override
			public String format(LogRecord record) {
				// Every record must carry a ZLMap as parameter 0, as
				// LocalLoggingManager.logLocally supplies; any other record fails the cast.
				return LocalFileHandler.this.format((ZLMap) (record.getParameters()[0]));
			}
		};
	}
}
