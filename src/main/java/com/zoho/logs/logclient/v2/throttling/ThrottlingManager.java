/*
 * Builds the query parameters of requests that tell a server about log throttling, and schedules a
 * throttling-history update as an HTTP POST. The shared static flag isFirstRequest ties two steps
 * together: while it is true, appendStartTimeParamIfNeeded adds the JVM start time to each
 * request, and it turns false only once updateFirstRequestIfSuccess is given a successful
 * response. appendLogRatesIfNeeded reads the per-log-type rates from the throttler map.
 * updateThrottlingHistory puts all of its data in the URL query string and hands the POST to the
 * scheduler rather than sending it itself.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.RetryScheduler;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThrottlingManager {
	private static final Logger LOGGER = Logger.getLogger(ThrottlingManager.class.getName());
	public static final int UPDATE_INCOMING_RATE_IN_MIN = 5;
	/**
	 * Epoch milliseconds at which the JVM started, read once when the class loads.
	 */
	private static final long JVM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();
	/**
	 * Stays true until updateFirstRequestIfSuccess sees a successful response, so every request
	 * built before then carries startTime.
	 */
	private static boolean isFirstRequest = true;

	private static final String START_TIME = "startTime";

	public static class Params {
		private static final String WAR_NAME = "warName";
		private static final String IP = "ip";
		private static final String ACCOUNT = "account";
		private static final String GENERATED_MESSAGE_RATE = "generatedMessageRate";
		private static final String THROTTLINGLINES = "throttlinglines";
		private static final String RATE = "rate";
		private static final String THRESHOLD = "threshold";
		private static final String IS_ENGAGED = "isEngaged";
		private static final String SERVICE_NAME = "ServiceName";
		private static final String APPID = "appid";
		private static final String LOGTYPE = "logtype";
		private static final String LOGRATES = "logRates";
	}

	/**
	 * Adds startTime only before the first success, so repeated failed requests keep sending it.
	 */
	static void appendStartTimeParamIfNeeded(URIBuilder builder) {
		if (isFirstRequest) {
			builder.addParameter(START_TIME, String.valueOf(JVM_START_TIME));
		}
	}
	
	/**
	 * Adds one {logtype, rate} object per non-null throttler, with the rate taken per minute.
	 * Returns false and leaves the builder unchanged when the map is empty or every throttler in
	 * it is null, and true once logRates has been added.
	 */
	public static boolean appendLogRatesIfNeeded(URIBuilder builder) {
		JSONArray messageRate = new JSONArray();
		Map<String, EWMALogThrottler> allThrottlers = EWMALogThrottler.throttlerMap;
		if (allThrottlers.isEmpty()) {
			return false;
		}
		for (Map.Entry<String, EWMALogThrottler> entry :allThrottlers.entrySet()) {
			getSpecificLogRate(entry.getValue(), entry.getKey(), messageRate);
		}
		if (messageRate.length() == 0) {
			return false;
		} 
		builder.addParameter(Params.LOGRATES, messageRate.toString());
		return true;
	}
	
	/**
	 * A null throttler adds nothing to logRates.
	 */
	protected static void getSpecificLogRate(EWMALogThrottler throttler, String logType, JSONArray logRates) {
		if (throttler != null) {
			JSONObject json = new JSONObject();
			json.put(Params.LOGTYPE, logType);
			json.put(Params.RATE, throttler.rate(TimeUnit.MINUTES) );
			logRates.put(json);
		}
	}

	/**
	 * The whole payload goes in the query string, with jsonArray serialized as throttlinglines and
	 * the threshold looked up for logtype. Nothing is sent on the calling thread, and any
	 * exception, including one from a config lookup, is logged and not passed to the caller.
	 */
	public static void updateThrottlingHistory(JSONArray jsonArray, String ip, String account, String logtype,
			   boolean isEngaged,double sentMaxRate, double generatedMaxRate) {
		try {
			long threshold = AgentConfigManager.getThresholdForThrottling(logtype);

			URIBuilder builder = new URIBuilder();
			builder = builder.addParameter(Params.APPID, String.valueOf(AgentConfigManager.getAgentDynamicConfig().orgID));
			builder = builder.addParameter(Params.SERVICE_NAME, AgentConfigManager.AGENT_CONFIG.getString("service.name"))
					.addParameter(Params.LOGTYPE, logtype);

			// warName is added only when it is neither null nor empty.
			if(StringUtil.isNotEmptyOrNull(Util.getWarName())){
				builder = builder.addParameter(Params.WAR_NAME, Util.getWarName());
			}

			builder = builder.addParameter(Params.IP, ip).addParameter(Params.ACCOUNT, account);

			builder = builder.addParameter(Params.IS_ENGAGED, String.valueOf(isEngaged))
					.addParameter(Params.RATE, String.valueOf(sentMaxRate))
					.addParameter(Params.GENERATED_MESSAGE_RATE, String.valueOf(generatedMaxRate));

			builder = builder.addParameter(Params.THRESHOLD, String.valueOf(threshold))
					.addParameter(Params.THROTTLINGLINES, jsonArray.toString());

			// Domain and path are filled in after all the parameters are set, so the final URL
			// string carries both.
			AgentConnectionManager.UrlType.UPDATE_THROTTLING_HISTORY.fillDomainAndPath(builder);

			String url = builder.toString();
			HttpPost httpPost = new  HttpPost(url);
			// A zero delay hands the POST to RetryScheduler at once; its outcome is not seen here.
			AgentScheduleManager.schedule(new RetryScheduler(httpPost), 0, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting response ", e);
		}
	}

	/**
	 * A failed response leaves isFirstRequest true, so the next request sends startTime again.
	 */
	public static void updateFirstRequestIfSuccess(CustomHttpResponse response){
		if(response.isSuccess()) {
			isFirstRequest = false;
		}
	}
}
