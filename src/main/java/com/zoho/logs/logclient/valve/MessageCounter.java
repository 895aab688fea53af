/*
 * Samples, for one service and log type at a time, how often each log call site fires during a
 * fixed window, then reports the busiest sites. processRequest holds a single lock while it turns
 * counting on, sleeps for the sample period, turns counting off, drains the counters and clears
 * the cache. Counters live in a per-pair cache keyed by class name and line number, and the loader
 * creates each one at zero on first access. Sample texts are looked up by counter in
 * messageCounterVsSampleMessage, which this class only reads.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.manager.agent.ClassNameLineNo;
import com.zoho.logs.manager.agent.EWMASentThrottler;
import com.zoho.logs.manager.agent.ServiceLogType;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageCounter {
	private static final Logger LOGGER = Logger.getLogger(MessageCounter.class.getName());
	
	/**
	 * A pair with no entry counts as disabled; isCountEnabled returns false for it.
	 */
	protected static Map<ServiceLogType,Boolean> isCountEnabledMap = new ConcurrentHashMap<ServiceLogType,Boolean>();
	protected static Map<ServiceLogType, LoadingCache<ClassNameLineNo, Counter>> logMessagecache = new ConcurrentHashMap<ServiceLogType, LoadingCache<ClassNameLineNo, Counter>>();
	public static Map<Counter, String> messageCounterVsSampleMessage = new ConcurrentHashMap<Counter, String>();
	/**
	 * Shared by every service and log type, so only one sampling window runs at a time, and a
	 * second request waits out the whole sleep of the first.
	 */
	private static final Object LOCK = new Object();

	public static boolean isCountEnabled(String service, String logType){
		if(isCountEnabledMap.get(new ServiceLogType(service, logType))==null){
			return false;
		}
		return isCountEnabledMap.get(new ServiceLogType(service, logType));
	}
	
	public static void enableCountIfNotEnabled(String service, String logType) {
		// The first call for a pair builds its counter cache. Later calls only set the flag back
		// to true and reuse the cache that already exists.
		if(!isCountEnabledMap.containsKey(new ServiceLogType(service, logType))){
			isCountEnabledMap.put(new ServiceLogType(service, logType),true);
			LoadingCache<ClassNameLineNo, Counter> classNameLinenoVsCounter = CacheManager.createCache(CacheManager.formName(Counter.class,"classNameLineNoVsThrottler"), 20000L, 100, new CacheLoader<ClassNameLineNo, Counter>() {
				@Override
				public Counter load(ClassNameLineNo classNameLineNo){
					Counter logCounter = new Counter();
					return logCounter;
				}
			});
			logMessagecache.put(new ServiceLogType(service, logType), classNameLinenoVsCounter);
		}else {
			isCountEnabledMap.put(new ServiceLogType(service, logType),true);
		}
	}

	/**
	 * sampleTimeInSec is multiplied by 1000 as an int for Thread.sleep. An interrupted sleep is
	 * logged and the window simply ends early.
	 */
	public static JSONObject processRequest(String service, String logType, Integer sampleTimeInSec, Integer noOfMessages) throws Exception {
		JSONObject result = new JSONObject();
		synchronized (LOCK) {
			enableCountIfNotEnabled(service, logType);
			JSONObject timerangeJson = new JSONObject();
			timerangeJson.put("SAMPLE_START_TIME", DateUtil.getCurrentTimeMillis());
			timerangeJson.put("SAMPLE_START_TIME_READABLE", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(DateUtil.getCurrentTimeMillis()));
			try {
				Thread.sleep(sampleTimeInSec * 1000);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception in counting logs", e);
			}
			timerangeJson.put("SAMPLE_END_TIME", DateUtil.getCurrentTimeMillis());
			timerangeJson.put("SAMPLE_END_TIME_READABLE", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(DateUtil.getCurrentTimeMillis()));
			// Counting is switched off before the read, so the counts stop changing while the top
			// messages are picked.
			isCountEnabledMap.put(new ServiceLogType(service, logType), false);

			JSONArray json = getTopMessages(service, logType, noOfMessages);
			result.put("MESSAGES", json);
			result.put("TIME_RANGE", timerangeJson);
			// Clears any counters left over, so the next window for this pair starts from zero.
			logMessagecache.get(new ServiceLogType(service, logType)).invalidateAll();
		}
		return result;
	}

	/**
	 * Repeated selection: each pass scans every key for the highest count, emits it and
	 * invalidates it. For example, with counts A=5, B=9, C=2 and noOfMessages=2, it returns B and
	 * then A. A site whose counter is still zero is never picked, because the comparison is strict
	 * and starts from 0.
	 */
	private static JSONArray getTopMessages(String service, String logType, Integer noOfMessages) throws Exception {
		LoadingCache<ClassNameLineNo, Counter> logMessagesCountcache = logMessagecache.get(new ServiceLogType(service, logType));
		JSONArray responseArray = new JSONArray();
		int messageCount = 0;
		while (messageCount < noOfMessages && logMessagesCountcache.size() > 0){
			ClassNameLineNo maxCountKey = null;
			long maxCount = 0;
			for (ClassNameLineNo serviceClassNameLineNokey : logMessagesCountcache.asMap().keySet()) {
				if(maxCount < logMessagesCountcache.get(serviceClassNameLineNokey).getCount()){
					maxCount = logMessagesCountcache.get(serviceClassNameLineNokey).getCount();
					maxCountKey = serviceClassNameLineNokey;
				}
			}

			JSONObject logMessage = new JSONObject();
			logMessage.put("CLASS_NAME", maxCountKey.getClassName());
			logMessage.put("LINE_NO", maxCountKey.getLineNo());
			logMessage.put("MESSAGE", messageCounterVsSampleMessage.get(logMessagesCountcache.get(maxCountKey)));
			logMessage.put("COUNT", logMessagesCountcache.get(maxCountKey).getCount());

			// IS_THROTTLED is added only when the sent throttler exists, is initialized and has
			// this site in its drop map; otherwise the key is absent from the entry.
			if(EWMASentThrottler.getSentThrottler(service,logType)!= null && EWMASentThrottler.getSentThrottler(service,logType).isThrottlerInitialized && EWMASentThrottler.getSentThrottler(service,logType).dropMap.containsKey(maxCountKey)){
				logMessage.put("IS_THROTTLED", true);
			}

			responseArray.put(logMessage);
			messageCount++;
			logMessagesCountcache.invalidate(maxCountKey);
		}
		return responseArray;
	}
	
	/**
	 * Returns null for a pair whose counting was never enabled.
	 */
	public static LoadingCache<ClassNameLineNo, Counter>  getLogsCache(String serviceName, String logType) {
		return logMessagecache.getOrDefault(new ServiceLogType(serviceName, logType), null);	}
}
