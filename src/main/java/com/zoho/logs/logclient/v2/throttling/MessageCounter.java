/*
 * Samples, per log type, how often each call site logs over a fixed window and reports the busiest
 * ones. Each log type has an on/off flag and a loading cache. The cache maps a call-site key to a
 * SingletonMap whose key is a Counter and whose value is the message. processRequest switches
 * counting on, sleeps for the sample time, switches counting off, ranks the entries with
 * getTopMessages, then clears the cache so the next sample starts from zero.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.commons.collections.map.SingletonMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageCounter {
	private static final Logger LOGGER = Logger.getLogger(MessageCounter.class.getName());
	
	// Map of LogType vs boolean flag whether counting is enabled/disabled
	protected static Map<String,Boolean> isCountEnabledMap = new ConcurrentHashMap<String, Boolean>();
	
	// Map of LogType vs LogMessages cache
	protected static Map<String,LoadingCache<ClassMethodNamesLineNo, SingletonMap>> logMessagecache = new ConcurrentHashMap<String,LoadingCache<ClassMethodNamesLineNo, SingletonMap>>();
	
	private final static Object LOCK = new Object();

	public static boolean isCountEnabled(String logType) {
		// Log types that were never enabled count as disabled.
		if(isCountEnabledMap.get(logType) == null) {
			return false;
		}
		return isCountEnabledMap.get(logType);
	}
	
	// Enables counting for the log type, creating its message cache on first use
	public static void enableCountIfNotEnabled(String logType) {
		if(!isCountEnabledMap.containsKey(logType)) {
			isCountEnabledMap.put(logType, true);
			// The loader gives each newly seen call site a counter at zero paired with a null
			// message.
			LoadingCache<ClassMethodNamesLineNo, SingletonMap> classNameLinenoVsCounter = CacheManager.createCache(CacheManager.formName(Counter.class, "classNameLineNoVsThrottler"), 20000L, 100, new CacheLoader<ClassMethodNamesLineNo, SingletonMap>(){
				@Override
				public SingletonMap load(ClassMethodNamesLineNo classNameLineNo) {
					Counter logCounter = new Counter();
					SingletonMap tuple = new SingletonMap(logCounter, null);
					return tuple;
				}
			});
			logMessagecache.put(logType, classNameLinenoVsCounter);
		}else {
			// Later calls only turn the flag back on, keeping the existing cache and its entries.
			isCountEnabledMap.put(logType, true);
		}
		
		
	}
	
	public static JSONObject processRequest(String logType,Integer sampleTimeInSec,Integer noOfMessages) throws Exception {
		JSONObject result = new JSONObject();
		// The lock is static, so sampling requests for all log types run one at a time.
		synchronized(LOCK) {
			enableCountIfNotEnabled(logType);
			JSONObject timerangeJson = new JSONObject();
			timerangeJson.put("SAMPLE_START_TIME", DateUtil.getCurrentTimeMillis());
			timerangeJson.put("SAMPLE_START_TIME_READABLE", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(DateUtil.getCurrentTimeMillis()));
			try {
				// Sample time is in seconds; a value of 30 sleeps 30000 ms. If the sleep throws,
				// the exception is logged and the window ends early.
				Thread.sleep(sampleTimeInSec * 1000);
			}catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception in counting logs",e);	
			}
			timerangeJson.put("SAMPLE_END_TIME", DateUtil.getCurrentTimeMillis());
			timerangeJson.put("SAMPLE_END_TIME_READABLE", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(DateUtil.getCurrentTimeMillis()));
			// Counting is switched off before ranking, and the flag stays false until the next
			// enable call.
			isCountEnabledMap.put(logType, false);
			JSONArray json = getTopMessages(logType, noOfMessages);
			result.put("MESSAGES",json);
			result.put("TIME_RANGE", timerangeJson);
			logMessagecache.get(logType).invalidateAll();
		}
		return result;
	}
	
	private static JSONArray getTopMessages(String logType,Integer noOfMessages) throws Exception {
		JSONArray responseArray = new JSONArray();
		int messageCount = 0;
		LoadingCache<ClassMethodNamesLineNo, SingletonMap> logMessagesCountcache = logMessagecache.get(logType);
		// Each round scans every entry for the highest count, emits that entry and invalidates it,
		// so the next round finds the runner-up. It stops after noOfMessages rounds or when the
		// cache is empty. With counts A=5, B=9 and C=2 and noOfMessages 2, the output is B then A.
		while(messageCount < noOfMessages && logMessagesCountcache.size()>0) {
			ClassMethodNamesLineNo maxCountKey = null;
			long maxCount = 0;
			for(ClassMethodNamesLineNo serviceClassNameLineNokey : logMessagesCountcache.asMap().keySet()) {
				// The strict comparison keeps the first key met among equal counts.
				if( maxCount < ((Counter) logMessagesCountcache.get(serviceClassNameLineNokey).getKey()).getCount()) {
					maxCount = ((Counter) logMessagesCountcache.get(serviceClassNameLineNokey).getKey()).getCount();
					maxCountKey = serviceClassNameLineNokey;
				}
			}
			
			JSONObject logMessage = new JSONObject();
            logMessage.put("CLASS_NAME", maxCountKey.getClassName());
            logMessage.put("LINE_NO", maxCountKey.getLineNo());
            logMessage.put("METHOD", maxCountKey.getMethodName());
            logMessage.put("MESSAGE", (Object) logMessagesCountcache.get(maxCountKey).getValue());
            logMessage.put("COUNT", ((Counter) logMessagesCountcache.get(maxCountKey).getKey()).getCount());
			
            // IS_THROTTLED is added only when this type's throttler exists, is initialized and its
            // drop map holds this call site; otherwise the field is absent.
            if(EWMASentThrottler.getSentThrottler(logType) != null && EWMASentThrottler.getSentThrottler(logType).isThrottlerInitialized && EWMASentThrottler.getSentThrottler(logType).dropMap.containsKey(maxCountKey)) {
            	logMessage.put("IS_THROTTLED",true);
            }
			responseArray.put(logMessage);
			messageCount++;
			logMessagesCountcache.invalidate(maxCountKey);
		}
		return responseArray;
	}
	
	public static LoadingCache<ClassMethodNamesLineNo, SingletonMap> getLogsCache(String logType){
		// Returns null for a log type that was never enabled.
		return logMessagecache.getOrDefault(logType, null);
	}
}
