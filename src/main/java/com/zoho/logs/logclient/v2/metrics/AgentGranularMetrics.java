/*
 * Counts successes and failures per name, log type and UTC hour at minute granularity, and every
 * five minutes posts the uncommitted counts to the metrics-update endpoint. Callers record through
 * the markMeter overloads, which load or reuse a 122-counter array from a size-bounded cache keyed
 * by name, log type and hour start. The scheduled updateStats turns each array's non-zero deltas
 * into slot/count pairs and sends them with host and agent details as query parameters. It commits
 * the counters only after the server reports success. Recording has no effect on sending until
 * init has started that schedule.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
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

public class AgentGranularMetrics {

	/**
	 * Builds the counter array for a key on its first use: 122 slots, 61 for each of the two
	 * types, each slot a fresh LogCounter.
	 */
	private static class AgentMetricsCacheLoader implements CacheLoader<AgentGranularMetricsName, LogCounter[]> {

		@Override
		public LogCounter[] load(AgentGranularMetricsName key) {
			LogCounter[] counter = new LogCounter[122];
			for (int i = 0; i < 122; i++) {
				counter[i] = new LogCounter();
			}
			return counter;
		}
		
	}
	
	/**
	 * Query-parameter names for the upload request built in updateStats.
	 */
	public static class Params {
		private static final String WAR_NAME = "warName";
		private static final String MILESTONE = "milestone";
		private static final String IP = "ip";
		private static final String SERVICE = "service";
		private static final String APPNAME = "appname";
		private static final String ACCOUNT = "account";
		private static final String VERSION = "version";
		private static final String IAM_SERVICE_NAME = "iamServiceName";
		private static final String DC_MODE = "dcMode";
		private static final String METRICS = "metrics";
	}

	private static final Logger LOGGER = Logger.getLogger(AgentGranularMetrics.class.getName());

	/**
	 * Used as both the first delay and the gap between runs of updateStats.
	 */
	private static final long SCHEDULE_TIME_IN_MINUTES = 5;

	private static final String LOGFLOWMETRICS = "logflowmetrics";

	/**
	 * Block numbers for markMeter: SUCCESS owns slots 0 to 60 and FAILURE owns slots 61 to 121.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;

	/**
	 * Set only after scheduling succeeds, so a failed attempt lets a later init call try again.
	 */
	private static boolean init = false;

	/**
	 * Holds at most 20 keys and drops each entry 90 minutes after it is written; get on a missing
	 * key runs AgentMetricsCacheLoader. An evicted array no longer appears in asMap, so any deltas
	 * it holds are not reported.
	 */
	private static LoadingCache<AgentGranularMetricsName, LogCounter[]> metricsCache = CacheFactory
			.newCache(new CacheName(AgentGranularMetricsName.class, "MetricsCache")).maximumSize(20)
			.expireAfterWrite(90, TimeUnit.MINUTES).build(new AgentMetricsCacheLoader());

	/**
	 * Schedules updateStats with a fixed delay; calls after a successful schedule do nothing, and
	 * a scheduling exception is swallowed with init left false.
	 */
	public static void init() {
		if (!init) {
			try {
				AgentScheduleManager.scheduleWithFixedDelay(AgentGranularMetrics::updateStats, SCHEDULE_TIME_IN_MINUTES, SCHEDULE_TIME_IN_MINUTES, TimeUnit.MINUTES);
				init = true;
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The overloads without a count add 1; the others add the given count to both the minute slot
	 * and the hour slot.
	 */
	public static void markMeterFailure(String name, String logType, long timeInMillis) {
		markMeter(name, logType, FAILURE, timeInMillis, 1);
	}
	
	public static void markMeterFailure(String name, String logType, long timeInMillis,long count) {
		markMeter(name, logType, FAILURE, timeInMillis, count);
	}

	public static void markMeterSuccess(String name, String logType, long timeInMillis) {
		markMeter(name, logType, SUCCESS, timeInMillis, 1);
	}
	
	public static void markMeterSuccess(String name,String logType, long timeInMillis,long count) {
		markMeter(name, logType, SUCCESS, timeInMillis, count);
	}

	/**
	 * Runs the same commit step that updateStats runs after a successful send, but without sending
	 * anything. An exception while committing one key is logged and the remaining keys are still
	 * processed.
	 */
	public static void resetAgentStats() {
		ConcurrentMap<AgentGranularMetricsName, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentGranularMetricsName, LogCounter[]>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<AgentGranularMetricsName, LogCounter[]> entry = itr.next();
			try {
				for (int i = 0; i < entry.getValue().length; i++) {
					entry.getValue()[i].commit();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while resetting agent metrics", e);
			}
		}
	}

	/**
	 * Emits one JSON object per cached key with a metric array of [slot, delta] pairs, keeping
	 * only non-zero deltas and skipping keys that have none. Example: three successes and one
	 * failure at minute 37 give [[0,3],[38,3],[61,1],[99,1]].
	 */
	private static JSONArray getMetrics(ConcurrentMap<AgentGranularMetricsName, LogCounter[]> map) {
		Iterator<Map.Entry<AgentGranularMetricsName, LogCounter[]>> itr = map.entrySet().iterator();
		JSONArray metrics = new JSONArray();
		while (itr.hasNext()) {
			Entry<AgentGranularMetricsName, LogCounter[]> entry = itr.next();
			long nonZero = 0;
			JSONObject logs = new JSONObject(entry.getKey());
			JSONArray ja = new JSONArray();
			for (int i = 0; i < entry.getValue().length; i++) {
				long count = entry.getValue()[i].getDelta();
				if (count != 0) {
					nonZero++;
					JSONArray value = new JSONArray();
					value.put(i);
					value.put(count);
					ja.put(value);
				}
			}
			if (nonZero > 0) {
				logs.put("metric", ja);
				metrics.put(logs);
			}
		}
		return metrics;
	}

	private static void markMeter(String name, String logType, int type, long timeInMillis,long count) {
		long hourStartTime = StartDateTimeUtil.getHourStartTimeInMillisUTC(timeInMillis);
		long minStartTime= StartDateTimeUtil.getMinuteStartTimeInMillisUTC(timeInMillis);
		// Minute offset inside the hour. Example: a SUCCESS at 10:37:15 UTC gives minutes 37,
		// minPosition 38 and hourPosition 0; a FAILURE at the same time gives 99 and 61.
		int minutes = (int) ((minStartTime - hourStartTime)/(60*1000));
		// Each type owns 61 slots: the hourly total followed by one counter per minute
		int minPosition = (type * 60) + type + minutes + 1 ;
		int hourPosition = (type * 60) + type;
		// The key carries the hour start, so each hour of each name and log type gets its own
		// array.
		AgentGranularMetricsName key = new AgentGranularMetricsName(name, logType, hourStartTime);
		// A failure to load or increment is logged at INFO and that count is dropped; callers
		// never see the exception.
		try {
			LogCounter[] value = metricsCache.get(key);
			value[minPosition].inc(count);
			value[hourPosition].inc(count);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while marking metrics", e);
		}
	}

	/**
	 * Nothing is sent when getMetrics finds no non-zero delta, and in that case no counter is
	 * committed either.
	 */
	private static void updateStats() {
		ConcurrentMap<AgentGranularMetricsName, LogCounter[]> map = metricsCache.asMap();
		JSONArray metrics = getMetrics(map);
		boolean isUpdated = false;
		if (metrics.length() > 0) {
			try {
				// All data, including the metrics JSON, travels as query parameters of the POST
				// URL; war name, IAM service name and DC mode are added only when non-empty.
				URIBuilder builder = new URIBuilder();
				builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
				builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
				builder.addParameter(Params.VERSION,"2");
				builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());
				builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());
				builder.addParameter(Params.MILESTONE, LogClientUtil.getAgentMilestone());
				if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
					builder.addParameter(Params.WAR_NAME, Util.getWarName());
				}
				if(StringUtil.isNotEmptyOrNull(AgentConfigManager.getIAMServiceName())) {
					builder.addParameter(Params.IAM_SERVICE_NAME, AgentConfigManager.getIAMServiceName());
				}
				if(StringUtil.isNotEmptyOrNull(AgentConfigManager.getDCMode())) {
					builder.addParameter(Params.DC_MODE, AgentConfigManager.getDCMode());
				}
				builder.addParameter(Params.METRICS, metrics.toString());
				// Domain and path come from the METRICS_UPDATE URL type and are filled after the
				// parameters are set.
				AgentConnectionManager.UrlType.METRICS_UPDATE.fillDomainAndPath(builder);
				CustomHttpResponse response = AgentConnectionManager.execute(new HttpPost(builder.toString()));
				// A non-success status becomes an IOException, so it takes the same catch path as
				// connection errors and leaves isUpdated false.
				if (!response.isSuccess()) {
					throw new IOException(
							"Error get response " + response.getStatusCode() + ":" + response.getResponseBody() + " from server");
				}
				isUpdated = true;
				LOGGER.log(Level.INFO, "Success in updating metrics to server {0,jsonarr}", metrics);
			} catch (Exception e) {
				// Known connection errors get a short INFO line and any other error goes to FINE
				// with its stack trace; either way the commit step below is skipped.
				if(AgentConnectionManager.isKnownException(e)) {
					LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Upcoming log message stats will be updated in the subsequent calls and this won't cause any data loss.", e.toString());
				}else {
					LOGGER.log(Level.FINE, "Exception while sending logflowmetrics", e);
				}
			}
		}

		// Commits every counter of every cached key only after an accepted response; keys added
		// after getMetrics ran may be committed too, since iteration over the concurrent map
		// reflects later additions.
		if (isUpdated) {
			Iterator<Map.Entry<AgentGranularMetricsName, LogCounter[]>> itrc = map.entrySet().iterator();
			while (itrc.hasNext()) {
				Entry<AgentGranularMetricsName, LogCounter[]> entry = itrc.next();
				for (int i = 0; i < entry.getValue().length; i++) {
					entry.getValue()[i].commit();
				}
			}
		}
	}
	/**
	 * Writes each key's counts through LogAPI under the logflowmetrics type instead of posting
	 * them, with a leading 0 before the per-slot values. A key's counters are committed only when
	 * the summed counts are positive, and an exception for one key is logged at FINE before the
	 * loop moves on.
	 */
	private static void updateStatsToKakfa(){
		ConcurrentMap<AgentGranularMetricsName, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentGranularMetricsName, LogCounter[]>> itr = map.entrySet().iterator();
		
		while (itr.hasNext()) {
			Entry<AgentGranularMetricsName, LogCounter[]> entry = itr.next();
			try {
				long totalCount = 0l;
				ZLMap logs = new ZLMap();
				logs.put("logtype", entry.getKey().getLogtype());
				logs.put("name", entry.getKey().getName());
				logs.put("timeInHourMillis", entry.getKey().getTimeInHourMillis());
				ZLList<Long> ja = new ZLList<>(Long.class);
				ja.add(0l);
				for (int i = 0; i < entry.getValue().length; i++) {
					long count = 0l;
					if(i>60){
						count = entry.getValue()[i].getDelta();
					}else{
						count = entry.getValue()[i].getDelta()-(entry.getValue()[i+61].getDelta()+entry.getValue()[i+122].getDelta());
					}
					totalCount += count;
					ja.add(count);
				}
				if(totalCount>0){
					logs.put("counts", ja);
					LogAPI.log(LOGFLOWMETRICS, logs);
					for (int i = 0; i < entry.getValue().length; i++) {
						entry.getValue()[i].commit();
					}
				}
			}catch(Exception e) {
				LOGGER.log(Level.FINE, "Exception while sending logflowmetrics", e);
			}
		}
	}

}
