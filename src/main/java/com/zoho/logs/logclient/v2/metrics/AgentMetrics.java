/*
 * Counts successes, exclusions and failures per log type and UTC hour at minute granularity, and
 * every five minutes posts the uncommitted counts to the metrics-update endpoint. The three
 * markMeter entry points increment a 183-counter array fetched from a size-bounded cache keyed by
 * log type and hour start. updateStats reads every counter's delta, derives the reported values by
 * subtracting related blocks, and sends them with host details. On success it commits the counters
 * and touches the current hour for each log type. The isFirstRequest flag, shared by updateStats
 * and populateInitialReqParams, keeps the IAM service name on requests until the first one is
 * accepted.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.date.StartDateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentMetrics {

	/**
	 * 183 slots in three blocks of 61: SUCCESS 0 to 60, EXCLUDE 61 to 121, FAILURE 122 to 182; in
	 * each block the first slot is the hourly total and the rest are minutes.
	 */
	private static class AgentMetricsCacheLoader implements CacheLoader<AgentMetricsName, LogCounter[]> {

		@Override
		public LogCounter[] load(AgentMetricsName key) {
			LogCounter[] counter = new LogCounter[183];
			for (int i = 0; i < 183; i++) {
				counter[i] = new LogCounter();
			}
			return counter;
		}
	}
	
	/**
	 * Query-parameter names for the upload; only SERVICE is public.
	 */
	public static class Params {
		private static final String WAR_NAME = "warName";
		private static final String MILESTONE = "milestone";
		private static final String IP = "ip";
		public static final String SERVICE = "service";
		private static final String APPNAME = "appname";
		private static final String ACCOUNT = "account";
		private static final String VERSION = "version";
		private static final String DC_MODE = "dcMode";
		private static final String METRICS = "metrics";
	}

	/**
	 * At most 20 keys, each dropped 90 minutes after it is written; get on a missing key runs
	 * AgentMetricsCacheLoader.
	 */
	private static LoadingCache<AgentMetricsName, LogCounter[]> metricsCache = CacheFactory
			.newCache(new CacheName(AgentMetrics.class, "MetricsCache")).maximumSize(20)
			.expireAfterWrite(90, TimeUnit.MINUTES).build(new AgentMetricsCacheLoader());

	private static final Logger LOGGER = Logger.getLogger(AgentMetrics.class.getName());

	private static final long SCHEDULE_TIME_IN_MINUTES = 5;

	private static final String LOGFLOWMETRICS = "logflowmetrics";

	/**
	 * Block numbers for markMeter; updateStats relies on these same index ranges in its
	 * subtraction.
	 */
	private static final int SUCCESS = 0;
	private static final int EXCLUDE = 1;
	private static final int FAILURE = 2;

	/**
	 * Set only after scheduling succeeds, so a failed init can be retried.
	 */
	private static boolean init = false;
	
	/**
	 * Stays true until the first upload the server accepts.
	 */
	private static boolean isFirstRequest = true;

	/**
	 * Schedules updateStats with a fixed delay; a scheduling exception is swallowed and init stays
	 * false.
	 */
	public static void init() {
		if (!init) {
			try {
				AgentScheduleManager.scheduleWithFixedDelay(AgentMetrics::updateStats, SCHEDULE_TIME_IN_MINUTES, SCHEDULE_TIME_IN_MINUTES, TimeUnit.MINUTES);
				init = true;
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Each marker adds 1 to both the minute slot and the hour slot of its type's block.
	 */
	public static void markMeterExclude(String logType, long timeInMillis) {
		markMeter(logType, EXCLUDE, timeInMillis, 1);
	}

	public static void markMeterFailure(String logType, long timeInMillis) {
		markMeter(logType, FAILURE, timeInMillis, 1);
	}

	public static void markMeterSuccess(String logType, long timeInMillis) {
		markMeter(logType, SUCCESS, timeInMillis, 1);
	}

	/**
	 * Runs the same commit step used after a successful upload, but sends nothing; an error on one
	 * key is logged and the rest are still processed.
	 */
	public static void resetAgentStats() {
		ConcurrentMap<AgentMetricsName, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentMetricsName, LogCounter[]>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<AgentMetricsName, LogCounter[]> entry = itr.next();
			try {
				for (int i = 0; i < entry.getValue().length; i++) {
					entry.getValue()[i].commit();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while resetting agent metrics", e);
			}
		}
	}

	private static void markMeter(String logType, int type, long timeInMillis,long count) {
		long hourStartTime = StartDateTimeUtil.getHourStartTimeInMillisUTC(timeInMillis);
		long minStartTime = StartDateTimeUtil.getMinuteStartTimeInMillisUTC(timeInMillis);
		// Example: an EXCLUDE at 14:05:30 UTC gives minutes 5, minPosition 67 and hourPosition 61.
		int minutes = (int) ((minStartTime - hourStartTime)/(60*1000));
		// Each type owns 61 slots: the hourly total followed by one counter per minute
		int minPosition = (type * 60) + type + minutes + 1;
		int hourPosition = (type * 60) + type;
		// The key carries the hour start, so each hour of a log type gets its own array.
		AgentMetricsName key = new AgentMetricsName(logType, hourStartTime);
		// A load or increment failure is logged at INFO and that count is dropped; callers never
		// see it.
		try {
			LogCounter[] value = metricsCache.get(key);
			value[minPosition].inc(count);
			value[hourPosition].inc(count);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while marking metrics", e);
		}
	}

	public static void updateStats() {
		ConcurrentMap<AgentMetricsName, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentMetricsName, LogCounter[]>> itr = map.entrySet().iterator();
		JSONArray metrics = new JSONArray();
		while (itr.hasNext()) {
			Entry<AgentMetricsName, LogCounter[]> entry = itr.next();
			long nonZero = 0;
			JSONObject logs = new JSONObject(entry.getKey());
			JSONArray ja = new JSONArray();
			// Every delta is read once into counts before any arithmetic, so each reported value
			// comes from a single read of each counter.
			long[] counts = new long[entry.getValue().length];
			for (int i = entry.getValue().length - 1; i >= 0; i--) {
				counts[i] = entry.getValue()[i].getDelta();
			}
			// Success slots are sent minus the failure slot at the same offset, exclusion slots as
			// they are, and failure slots minus the exclusion slot at the same offset. Example:
			// minute 10 with deltas success 8, exclude 2 and failure 3 gives [11,5], [72,2] and
			// [133,1]. Only zero results are dropped, so a negative result is sent.
			for (int i = 0; i < counts.length; i++) {
				long count;
				if (i <= 60) {
					count = counts[i] - counts[i + 122];
				} else if (i > 60 && i < 122) {
					count = counts[i];
				} else {
					count = counts[i] - counts[i - 61];
				}
				if (count != 0) {
					nonZero++;
					JSONArray value = new JSONArray();
					value.put(i);
					value.put(count);
					ja.put(value);
				}
			}
			// A key with no non-zero slot is still sent, with an empty metric array, when the
			// configuration asks for empty agent metrics.
			if (nonZero > 0 || AgentConfigManager.isEmptyAgentMetricsToBeUpdated()) {
				logs.put("metric", ja);
				metrics.put(logs);
			}
		}
		boolean isUpdated = false;
		if (metrics.length() > 0) {
			try {
				// Version is 3 here, and populateInitialReqParams may add iamServiceName after the
				// metrics parameter.
				URIBuilder builder = new URIBuilder();
				builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
				builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
				builder.addParameter(Params.VERSION, "3");
				builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());
				builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());
				if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
					builder.addParameter(Params.WAR_NAME, Util.getWarName());
				}
				builder.addParameter(Params.MILESTONE, LogClientUtil.getAgentMilestone());
				if(StringUtil.isNotEmptyOrNull(AgentConfigManager.getDCMode())) {
					builder.addParameter(Params.DC_MODE, AgentConfigManager.getDCMode());
				}
				builder.addParameter(Params.METRICS, metrics.toString());
				populateInitialReqParams(builder);
				AgentConnectionManager.UrlType.METRICS_UPDATE.fillDomainAndPath(builder);
				CustomHttpResponse response = AgentConnectionManager.execute(new HttpPost(builder.toString()));
				// A non-success status becomes an IOException, so it follows the catch path and
				// leaves isUpdated and isFirstRequest unchanged.
				if (!response.isSuccess()) {
					throw new IOException(
							"Error get response " + response.getStatusCode() + ":" + response.getResponseBody() + " from server");
				}
				isUpdated = true;
				isFirstRequest = false;
				LOGGER.log(Level.INFO, "Success in updating metrics to server {0,jsonarr}", metrics);
			} catch (Exception e) {
				// Known connection errors get a short INFO line and other errors a WARNING with
				// the stack trace; either way nothing is committed.
				if(AgentConnectionManager.isKnownException(e)) {
					LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Upcoming log message stats will be updated in the subsequent calls and this won't cause any data loss.", e.toString());
				}else {
					LOGGER.log(Level.WARNING, "Exception while sending logflowmetrics", e);
				}
			}
		}
		// Counters are committed only after an accepted response.
		if (isUpdated) {
			Iterator<Map.Entry<AgentMetricsName, LogCounter[]>> itrc = map.entrySet().iterator();
			while (itrc.hasNext()) {
				Entry<AgentMetricsName, LogCounter[]> entry = itrc.next();
				for (int i = 0; i < entry.getValue().length; i++) {
					entry.getValue()[i].commit();
				}
				// A count of 0 adds nothing, but the cache get loads the current hour's array for
				// this log type if it is missing, so the log type keeps an entry that later runs
				// can report.
				markMeter(entry.getKey().getLogtype(), SUCCESS, DateTimeUtil.getCurrentTimeMillis(), 0);
			}
		}
	}

	/**
	 * Adds the IAM service name only while no upload has been accepted yet and only when the name
	 * is non-empty.
	 */
	private static void populateInitialReqParams(URIBuilder builder) {
		if (isFirstRequest && StringUtil.isNotEmptyOrNull(AgentConfigManager.getIAMServiceName())) {
			builder.addParameter("iamServiceName", AgentConfigManager.getIAMServiceName());
		}
	}
	
	/**
	 * Writes each key's counts through LogAPI under the logflowmetrics type instead of posting
	 * them. For the first 61 slots it sends success minus the sum of the exclusion and failure
	 * slots at the same offset, and later slots as they are, after a leading 0. A key's counters
	 * are committed only when the total is positive, and an error on one key is logged at FINE
	 * before the loop continues.
	 */
	private static void updateStatsToKakfa() {
		ConcurrentMap<AgentMetricsName, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentMetricsName, LogCounter[]>> itr = map.entrySet().iterator();

		while (itr.hasNext()) {
			Entry<AgentMetricsName, LogCounter[]> entry = itr.next();
			try {
				long totalCount = 0l;
				ZLMap logs = new ZLMap();
				logs.put("logtype", entry.getKey().getLogtype());
				logs.put("timeInHourMillis", entry.getKey().getTimeInHourMillis());
				ZLList<Long> ja = new ZLList<>(Long.class);
				ja.add(0l);
				for (int i = 0; i < entry.getValue().length; i++) {
					long count = 0l;
					if (i > 60) {
						count = entry.getValue()[i].getDelta();
					} else {
						count = entry.getValue()[i].getDelta() - (entry.getValue()[i + 61].getDelta()
								+ entry.getValue()[i + 122].getDelta());
					}
					totalCount += count;
					ja.add(count);
				}
				if (totalCount > 0) {
					logs.put("counts", ja);
					LogAPI.log(LOGFLOWMETRICS, logs);
					for (int i = 0; i < entry.getValue().length; i++) {
						entry.getValue()[i].commit();
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception while sending logflowmetrics", e);
			}
		}
	}

}
