/*
 * Builds JSON records of a LogManager's identity and counters, and keeps one shared LogManager of
 * log type "metrics" that writes such records. getMetricsLogManager creates that manager on first
 * use and again whenever the previous one has stopped. It reads the org ID set by setTestGridOrgID
 * at that moment, so the org ID must be set before the first call.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;

import java.util.List;

/**
 * The server's own metrics: their records and the LogManager (log type "metrics" of the test
 * grid org) that writes them.
 */
public class ServerUtil {

	private static String testGridOrgID;
	private static List<String> testServices;
	private static LogManager metricsLogManager;

	public static void setTestGridOrgID(String orgID) {
		testGridOrgID = orgID;
	}

	public static void setTestServices(List<String> services) {
		testServices = services;
	}

	/**
	 * The header fields name the manager by unique key, org, service and log type. The four counts
	 * are read from its stats at call time, so each call is a snapshot; type is stored as given.
	 */
	public static JSONObject getmetricJsonDetails(LogManager logManager, int type) {
		LogHeaderConf header = logManager.getLogHeaderConf();
		JSONObject metrics = new JSONObject();
		metrics.put("type", type);
		metrics.put("logmanager_key", header.getUniqueKey());
		metrics.put("orgid", header.getOrgID());
		metrics.put("service", header.getServiceName());
		metrics.put("logtype", header.getLogType());
		metrics.put("read_count", logManager.getLogManagerStats().getReadLogCount());
		metrics.put("write_count", logManager.getLogManagerStats().getWriterLogCount());
		metrics.put("queue_full_count", logManager.getLogManagerStats().getQueueFullCount());
		metrics.put("swap_count", logManager.getLogManagerStats().getSwapCount());
		return metrics;
	}

	public static synchronized LogManager getMetricsLogManager() throws Exception {
		// Synchronized so that concurrent callers cannot each build a manager; a stopped manager
		// is replaced rather than returned.
		if (metricsLogManager == null || metricsLogManager.isLogManagerStopped()) {
			LogHeaderConf header = new LogHeaderConf();
			header.setServiceName("multimaster");
			header.setAppIpAddress(CommonUtil.getHostIpAddress());
			header.setAccount("metrics");
			header.setLogType("metrics");
			header.setOrgId(testGridOrgID);
			header.setLogFormat(FormatAPI.FORMAT.JSON);
			LogManagerProperties properties = new LogManagerProperties();
			properties.setLogManagerConfPath(LogManagerUtil.getLogManagerConfFilePath());
			metricsLogManager = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().handleTCPConnection(header.getLogType(), header, properties);
		}
		return metricsLogManager;
	}
}
