/*
 * Counts log events per service, log type and UTC hour, with one counter per minute of that hour.
 * markMeter finds or creates the 60-counter array for the hour through the loading cache and bumps
 * the slot for the event's minute. getCurrentAgentStats reads each counter's delta into a JSON
 * report, and resetAgentStats commits every counter. All three work on the shared static cache,
 * and an error in one entry is logged rather than thrown.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class AgentMetrics {
	
	private static class AgentMetricsCacheLoader extends CacheLoader<AgentMetricsNameWrapper, LogCounter[]>{

		@Override
		public LogCounter[] load(AgentMetricsNameWrapper key) {
			// One counter per minute of the hour, indexed 0 to 59 by markMeter.
			LogCounter[] counter = new LogCounter[60];
			for(int i=0; i < 60; i++){
				counter[i] = new LogCounter();
			}
			return counter;
		}
		
	}
	
	private static LoadingCache<AgentMetricsNameWrapper, LogCounter[]> metricsCache = CacheManager.createCache(new CacheManager.CacheName(AgentMetrics.class, "MetricsCache"), 20L, 90L, TimeUnit.MINUTES, new AgentMetricsCacheLoader());

	private static final Logger LOGGER = Logger.getLogger(AgentMetrics.class.getName());
		
	public static JSONArray getCurrentAgentStats(){
		ConcurrentMap<AgentMetricsNameWrapper, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentMetricsNameWrapper, LogCounter[]>> itr = map.entrySet().iterator();
		JSONArray result = new JSONArray();
		while(itr.hasNext()){
			Map.Entry<AgentMetricsNameWrapper, LogCounter[]> entry = itr.next();
			try{
				long totalCount = 0;
				JSONObject value = new JSONObject(entry.getKey().toString());
				JSONArray ja = new JSONArray();
				// Slot 0 holds a placeholder that is later overwritten with the total. This gives
				// 61 values: the sum, then minutes 0 to 59.
				ja.put(0L);
				for(int i = 0; i  < 60;i++){
					long count = entry.getValue()[i].getDelta();
					totalCount += count;
					ja.put(count);
				}
				// Keys whose 60 deltas sum to zero or less are left out of the report.
				if(totalCount > 0){
					ja.put(0, totalCount);
					value.put("counts", ja);
					result.put(value);
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting agent metrics", e);
			}
		}
		return result;
	}
	
	public static void markMeter(String service, String logType, long timeInMillis) {
		try {
		 	AgentMetricsNameWrapper key = new AgentMetricsNameWrapper(service, logType, StartEndTime.getHourStartTimeInMillisUTC(timeInMillis));
			long hourStartTime =  StartEndTime.getHourStartTimeInMillisUTC(timeInMillis);
			long minStartTime =  StartEndTime.getMinuteStartTimeInMillisUTC(timeInMillis);
			// Minute offset within the hour. For example, an event at 10:37:12 UTC gives (10:37 -
			// 10:00) / 60000 = 37.
			int minutes = (int) ((minStartTime - hourStartTime) / (60 * 1000));
			LOGGER.log(Level.FINER, "Time {0,date,dd-MM-yyyy HH:mm:ss.SSS z} MinutePosition {1}", new Object[]{timeInMillis, minutes});
			metricsCache.get(key)[minutes].inc();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while marking agent metrics", e); 			
		}
	}
	
	public static void resetAgentStats() {
		ConcurrentMap<AgentMetricsNameWrapper, LogCounter[]> map = metricsCache.asMap();
		Iterator<Map.Entry<AgentMetricsNameWrapper, LogCounter[]>> itr = map.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<AgentMetricsNameWrapper, LogCounter[]> entry = itr.next();
			try{			
				for(int i = 0; i  < 60;i++){
					// The entry stays in the cache after the commit; only its counters are
					// touched.
					entry.getValue()[i].commit();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while resetting agent metrics", e);
			}
		}
	}

}
