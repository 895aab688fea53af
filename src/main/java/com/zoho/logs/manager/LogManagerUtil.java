package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.manager.writer.WriterConf;
import com.zoho.logs.shaded.com.google.common.net.InetAddresses;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide settings of the log managers and the helpers they share.
 */
public class LogManagerUtil {

	private static String logManagerConfFilePath;
	private static LogConnectionProcessor connectionProcessor;
	private static boolean isMMapQueueNeeded = false;
	private static String domainSuffix;

	public static void setLogManagerConfFilePath(String confFilePath) {
		logManagerConfFilePath = confFilePath;
	}

	public static String getLogManagerConfFilePath() {
		return logManagerConfFilePath;
	}

	public static void setConnectionProcessor(LogConnectionProcessor processor) {
		connectionProcessor = processor;
	}

	public static LogConnectionProcessor getConnectionProcessor() {
		return connectionProcessor;
	}

	/**
	 * Parses the logmanager.yaml the properties name (else the process-wide one). The map returned
	 * holds every section, so it holds the section asked for ("" asks for all of them).
	 */
	public static Map getLogManagerConfMap(String section, LogManagerProperties logManagerProperties) throws Exception {
		String path = logManagerProperties.getLogManagerConfPath() != null ? logManagerProperties.getLogManagerConfPath() : logManagerConfFilePath;
		return IOUtil.parseYAML(path);
	}

	public static void setMMapQueueNeeded(boolean mmapQueueNeeded) {
		isMMapQueueNeeded = mmapQueueNeeded;
	}

	public static boolean isMMapQueueNeeded() {
		return isMMapQueueNeeded;
	}

	/**
	 * True for an IPv4 or IPv6 literal, false for a host name.
	 */
	public static boolean isHostIp(String host) {
		return host != null && InetAddresses.isInetAddress(host);
	}

	public static void setDomainSuffix(String suffix) {
		domainSuffix = suffix;
	}

	/**
	 * The rotation period of the writer: its rotate time in days, hours or minutes, as its
	 * rotation mode says; a writer without one never rotates.
	 */
	public static long getRotateTimeInMillis(LogWriter logWriter) {
		WriterConf conf = logWriter.getWriterConf();
		if (conf.isDayRotation()) {
			return TimeUnit.DAYS.toMillis(conf.getRotateTime());
		} else if (conf.isHourRotation()) {
			return TimeUnit.HOURS.toMillis(conf.getRotateTime());
		} else if (conf.isMinuteRotation()) {
			return TimeUnit.MINUTES.toMillis(conf.getRotateTime());
		}
		return Long.MAX_VALUE;
	}

	/**
	 * The body of a response to a client: {"status":..,"message":..[,"header":..]}.
	 */
	public static byte[] getResponseData(int status, String message, String header) {
		JSONObject response = new JSONObject();
		response.put("status", status);
		response.put("message", message);
		if (header != null) {
			response.put("header", header);
		}
		return response.toByteArray();
	}

	/**
	 * Parses and checks the header a client sent first on its connection.
	 */
	public static LogHeaderConf getLogHeaderConf(byte[] headerJson, String remoteIp) throws Exception {
		return new LogHeaderConf(new JSONObject(headerJson), remoteIp);
	}

	/**
	 * The time before which logs are removed: now less time units ("days", "hours", ...).
	 */
	public static long getDateToBeCleanup(String unit, int time) {
		String unitName = unit.toUpperCase();
		TimeUnit timeUnit = TimeUnit.valueOf(unitName.endsWith("S") ? unitName : unitName + "S");
		return DateTimeUtil.getCurrentTimeMillis() - timeUnit.toMillis(time);
	}
}
