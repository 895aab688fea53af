/*
 * Samples which log call sites, keyed by class, method and line, produce the most messages for a
 * log type during a time window, and reports the highest counts. processRequest turns counting on
 * for the type, sleeps through the window, turns counting off, ranks the cached counters and then
 * clears them. For each log type, the on/off flag is kept in isCountEnabledMap and the counter
 * cache in logMessagecache; getLogsCache hands that cache to other code. LOCK makes calls to
 * processRequest run one at a time across all log types. sendTopMessagesToServer posts such a
 * result as a form-encoded body.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.MutableTuple;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.RetryScheduler;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import com.zoho.logs.shaded.org.apache.hc.core5.http.NameValuePair;
import com.zoho.logs.shaded.org.apache.hc.core5.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopMessageCounterManager {
	public static  class UrlParams {
		private static final String LOG_TYPE = "logType";
		private static final String SERVICE_NAME = "serviceName";
		private static final String APPID = "appid";
		private static final String TOP_RATE_MESSAGES = "topRateMessages";
		private static final String REQ_ID = "reqId";
		private static final String WAR_NAME = "warName";
	}

	public static class MessageAttr {
		private static final String CLASS_NAME = "CLASS_NAME";
		private static final String COUNT = "COUNT";
		private static final String MESSAGE = "MESSAGE";
		private static final String METHOD = "METHOD";
		private static final String IS_THROTTLED = "IS_THROTTLED";
		private static final String LINE_NO = "LINE_NO";
	}

	private static class TopMesagesResponseAtr {
		private static final String TIME_RANGE = "TIME_RANGE";
		private static final String MESSAGES = "MESSAGES";
		private static final String SAMPLE_END_TIME = "SAMPLE_END_TIME";
		private static final String SAMPLE_START_TIME = "SAMPLE_START_TIME";
	}
	
	private static final Logger LOGGER = Logger.getLogger(TopMessageCounterManager.class.getName());
	/**
	 * Whether counting is on, per log type; isCountEnabled treats a missing entry as false.
	 */
	protected static Map<String, Boolean> isCountEnabledMap = new ConcurrentHashMap<>();
	/**
	 * For each log type, a cache from call-site key to a counter paired with a message string. The
	 * string is null when the loader creates the entry, and the cache is kept after counting is
	 * switched off.
	 */
	protected static Map<String, LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>>> logMessagecache = new ConcurrentHashMap<>();
	/**
	 * Held for the whole sample, including the sleep, so a second request waits until the first
	 * one finishes.
	 */
	private static final Object LOCK = new Object();

	public static boolean isCountEnabled(String logType) {
		if (isCountEnabledMap.get(logType) == null) {
			return false;
		}
		return isCountEnabledMap.get(logType);
	}
	
	/**
	 * The first call for a type creates its cache, capped at 20000 entries. Later calls only set
	 * the flag back to true and reuse the cache they already have. The loader makes a zero counter
	 * on demand, so a get on an unseen key inserts that key.
	 */
	public static void enableCountIfNotEnabled(String logType) {
		if (!isCountEnabledMap.containsKey(logType)) {
			isCountEnabledMap.put(logType, true);
			LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>> classNameLinenoVsCounter = CacheFactory
					.newCache(new CacheName(Counter.class, "classNameLineNoVsThrottler")).maximumSize(20000)
					.build(new CacheLoader<ClassMethodNamesLineNo, MutableTuple<Counter, String>>() {
						@Override
						public MutableTuple<Counter, String> load(ClassMethodNamesLineNo classNameLineNo) {
							Counter logCounter = new Counter();
							MutableTuple<Counter, String> tuple = new MutableTuple<>(logCounter, null);
							return tuple;
						}
					});
			logMessagecache.put(logType, classNameLinenoVsCounter);
		} else {
			isCountEnabledMap.put(logType, true);
		}
	}

	/**
	 * Blocks the caller for sampleTimeInSec seconds while holding LOCK; for example, 30 becomes a
	 * sleep of 30000 ms. The result holds the ranked MESSAGES and a TIME_RANGE made of the start
	 * and end times in milliseconds.
	 */
	public static JSONObject processRequest(String logType, Integer sampleTimeInSec, Integer noOfMessages)
			throws Exception {
		JSONObject result = new JSONObject();
		synchronized (LOCK) {
			enableCountIfNotEnabled(logType);
			JSONObject timerangeJson = new JSONObject();
			timerangeJson.put(TopMesagesResponseAtr.SAMPLE_START_TIME, DateTimeUtil.getCurrentTimeMillis());
			try {
				// An interrupt is logged and ends the sample early, and the end time recorded next
				// reflects the shorter window.
				Thread.sleep(sampleTimeInSec * 1000);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception in counting logs", e);
			}
			timerangeJson.put(TopMesagesResponseAtr.SAMPLE_END_TIME, DateTimeUtil.getCurrentTimeMillis());
			// Counting is switched off before the ranking reads the counts.
			isCountEnabledMap.put(logType, false);
			JSONArray json = getTopMessages(logType, noOfMessages);
			result.put(TopMesagesResponseAtr.MESSAGES, json);
			result.put(TopMesagesResponseAtr.TIME_RANGE, timerangeJson);
			// Clears every counter so the next sample starts from empty; the cache object stays in
			// logMessagecache.
			logMessagecache.get(logType).invalidateAll();
		}
		return result;
	}

	/**
	 * Each round scans every key for the highest count, records it and invalidates it, so the next
	 * round finds the next highest. For example, counts A=9, B=4 and C=7 with noOfMessages 2 give
	 * A, then C. A key whose count is 0 is never chosen, because a key must beat a maxCount that
	 * starts at 0.
	 */
	private static JSONArray getTopMessages(String logType, Integer noOfMessages) throws Exception {
		JSONArray responseArray = new JSONArray();
		int messageCount = 0;
		LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>> logMessagesCountcache = logMessagecache
				.get(logType);
		while (messageCount < noOfMessages && logMessagesCountcache.estimatedSize() > 0) {
			ClassMethodNamesLineNo maxCountKey = null;
			long maxCount = 0;
			for (ClassMethodNamesLineNo serviceClassNameLineNokey : logMessagesCountcache.asMap().keySet()) {
				// The strict comparison keeps the first key met in iteration order when two counts
				// tie.
				if (maxCount < logMessagesCountcache.get(serviceClassNameLineNokey).getT1().getCount()) {
					maxCount = logMessagesCountcache.get(serviceClassNameLineNokey).getT1().getCount();
					maxCountKey = serviceClassNameLineNokey;
				}
			}
			if (maxCountKey != null) {
				JSONObject logMessage = new JSONObject();
				logMessage.put(MessageAttr.CLASS_NAME, maxCountKey.getClassName());
				logMessage.put(MessageAttr.LINE_NO, maxCountKey.getLineNo());
				logMessage.put(MessageAttr.METHOD, maxCountKey.getMethodName());
				// MESSAGE is the tuple's second slot, which is null as loaded here.
				logMessage.put(MessageAttr.MESSAGE, logMessagesCountcache.get(maxCountKey).getT2());
				logMessage.put(MessageAttr.COUNT, logMessagesCountcache.get(maxCountKey).getT1().getCount());
				// IS_THROTTLED is added only when the sent throttler exists, is initialized and
				// has this key in its dropMap; otherwise the field is left out rather than set to
				// false.
				if(EWMASentThrottler.getSentThrottler(logType) != null && EWMASentThrottler.getSentThrottler(logType).isThrottlerInitialized) {
					if(EWMASentThrottler.getSentThrottler(logType).dropMap.containsKey(maxCountKey)) {
						logMessage.put(MessageAttr.IS_THROTTLED, true);
					}
				}
				responseArray.put(logMessage);
				messageCount++;
				// Removing the chosen key is what lets the next round pick the next highest count
				// and what lets the loop reach an empty cache.
				logMessagesCountcache.invalidate(maxCountKey);
			}
		}
		return responseArray;
	}

	/**
	 * Returns null for a log type whose counting has never been enabled.
	 */
	public static LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>> getLogsCache(String logType) {
		return logMessagecache.getOrDefault(logType, null);
	}

	/**
	 * The URL comes from consoleServer, and the parameters, including reqId and the serialized
	 * result, go in a form-encoded body. The POST is scheduled with zero delay, and any exception
	 * is logged and not thrown.
	 */
	public static void sendTopMessagesToServer(IPAddressAndPort consoleServer, String reqId, String logType, JSONObject topRateMsgResp) {
		try {
			HttpPost post = new HttpPost(AgentConnectionManager.UrlType.UPDATE_TOP_RATE_MESSAGES.getUrl(consoleServer));
			String service = AgentConfigManager.AGENT_CONFIG.getString("service.name");
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(TopMessageCounterManager.UrlParams.APPID,
					String.valueOf(AgentConfigManager.getAgentDynamicConfig().orgID)));
			params.add(new BasicNameValuePair(TopMessageCounterManager.UrlParams.SERVICE_NAME, service));
			params.add(new BasicNameValuePair(TopMessageCounterManager.UrlParams.LOG_TYPE, logType));
			params.add(new BasicNameValuePair(TopMessageCounterManager.UrlParams.TOP_RATE_MESSAGES, topRateMsgResp.toString()));
			params.add(new BasicNameValuePair(TopMessageCounterManager.UrlParams.REQ_ID, reqId));
			if(StringUtil.isNotEmptyOrNull(Util.getWarName())){
				params.add(new BasicNameValuePair(TopMessageCounterManager.UrlParams.WAR_NAME, Util.getWarName()));
			}
			post.setEntity(new UrlEncodedFormEntity(params));
			LOGGER.log(Level.INFO,
				"Retry Runner initiated for sending top messages to {0} for service {1} and logtype {2} ",
				new Object[] { consoleServer.ip, service, logType });
			AgentScheduleManager.schedule(new RetryScheduler(post), 0, TimeUnit.SECONDS);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting response ", e);
		}
	}

}
