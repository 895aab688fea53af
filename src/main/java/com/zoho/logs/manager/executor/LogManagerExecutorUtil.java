/*
 * Builds JSON snapshots of writer-executor statistics for monitoring. The public
 * getLogManagerStats takes both delegator instances' executor maps and passes each one to
 * getWriterExecutorDetails. That method walks every executor's log managers, sums their queue-full
 * and swap counts, and embeds one object per log manager built by the private
 * getLogManagerStats(LogManager), which in turn lists each writer registry. getLogServerStats
 * reports the process-wide LogServerStats counters, and getLiveLogsExecutorDetails appends read
 * and write counts for whatever log-manager iterator the caller supplies. Raw numbers sit beside
 * underscore-prefixed human-readable copies, and the class holds no state, so each call reads the
 * counters afresh.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.date.DurationUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.stats.LogServerStats;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class is used to get the statistics of all LogManager executor
 **/
public class LogManagerExecutorUtil {
	
	public static final Logger LOGGER = Logger.getLogger(LogManagerExecutorUtil.class.getName());
	
	/**
	 * Keeps the two delegators' executors under separate keys, so callers can tell
	 * "logserver_stats" apart from "agent_stats", and adds the global queue-full count once at the
	 * top level.
	 */
	public static JSONObject getLogManagerStats(){
		JSONObject jsonObject = new JSONObject();
		Map<String,LogManagerWriterExecutor> executorMap  = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().getWriterExecutorList();
		Map<String,LogManagerWriterExecutor> agentExecutorMap = LogManagerWriterDelegator.getLogAgentWriterDelegatorInstance().getWriterExecutorList();
		jsonObject.put("logserver_stats", getWriterExecutorDetails(executorMap));
		jsonObject.put("agent_stats", getWriterExecutorDetails(agentExecutorMap));
		jsonObject.put("queue_full", LogServerStats.getQueueFullCount());
		return jsonObject;
		
	}

	/**
	 * Produces one JSON object per executor, in the map's iteration order. Only the map values are
	 * read and the keys are never written out, so an empty map yields an empty array.
	 */
	public static JSONArray getWriterExecutorDetails(Map<String,LogManagerWriterExecutor> executorMap) {
		JSONArray jsonArray = new JSONArray();
		for(Map.Entry<String,LogManagerWriterExecutor> entry : executorMap.entrySet()) {
			LogManagerWriterExecutor writerExecutor = entry.getValue();
			// These totals are declared inside the loop, so they restart at zero for each executor
			// and each object sums only its own log managers.
			long executorQueueFullCount = 0;
			long executorSwapCount = 0;
			JSONObject executorJson = new JSONObject();
			JSONArray uniqKeyArray = new JSONArray();
			// Walks the log managers currently held by the executor's writer. Each pass adds one
			// uniqKey entry and increments count, so "lmcount" always equals the length of the
			// "uniqKey" array.
			Iterator<Map.Entry<String, LogManager>> itr = writerExecutor.getLogManagers();
			int count = 0;
			while(itr.hasNext()) {
				LogManager lm = itr.next().getValue();
				count++;
				executorQueueFullCount+=lm.getLogManagerStats().getQueueFullCount();
				executorSwapCount+=lm.getLogManagerStats().getSwapCount();
				uniqKeyArray.put(getLogManagerStats(lm));
			}
			executorJson.put("lmcount",count);
			executorJson.put("totalTime",writerExecutor.getWriterExecutorStats().getTotalTime());
			executorJson.put("_totalTime",DurationUtil.humanReadable(writerExecutor.getWriterExecutorStats().getTotalTime()));
			executorJson.put("count",writerExecutor.getWriterExecutorStats().getCount());
			executorJson.put("_count",StringUtil.humanReadableNumber(writerExecutor.getWriterExecutorStats().getCount()));
			executorJson.put("queue_full_count",executorQueueFullCount);
			executorJson.put("_queue_full_count", StringUtil.humanReadableNumber( executorQueueFullCount)); 
			executorJson.put("swap_count",executorSwapCount);
			executorJson.put("_swap_count",StringUtil.humanReadableNumber(executorSwapCount)); 
			executorJson.put("minTime",writerExecutor.getWriterExecutorStats().getMinTime());
			executorJson.put("_minTime",DurationUtil.humanReadable(writerExecutor.getWriterExecutorStats().getMinTime())); 
			// Zero runs would otherwise divide by zero, so the average is 0 in that case. The
			// integer division truncates; for example, a total of 1000 ms over 3 runs gives 333.
			long avgTime = writerExecutor.getWriterExecutorStats().getCount() == 0 ? 0 : writerExecutor.getWriterExecutorStats().getTotalTime()/writerExecutor.getWriterExecutorStats().getCount();
			executorJson.put("avgTime",avgTime);
			executorJson.put("_avgTime",DurationUtil.humanReadable(avgTime)); 
			executorJson.put("maxTime",writerExecutor.getWriterExecutorStats().getMaxTime());
			executorJson.put("_maxTime",DurationUtil.humanReadable(writerExecutor.getWriterExecutorStats().getMaxTime()));
			// A timestamp of 0 means nothing has been recorded yet, so "--" is shown instead of a
			// formatted epoch date. The same rule applies to lastWriteSuccessTime on the next
			// line.
			executorJson.put("lastRunTime",writerExecutor.getWriterExecutorStats().getLastRunTime() == 0 ? "--" :  DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z.format(writerExecutor.getWriterExecutorStats().getLastRunTime()));
			executorJson.put("lastWriteSuccessTime",writerExecutor.getWriterExecutorStats().getLastWriteSuccessTime() == 0 ? "--" :  DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z.format(writerExecutor.getWriterExecutorStats().getLastWriteSuccessTime()));
			executorJson.put("sleepCount",writerExecutor.getWriterExecutorStats().getSleepCount());
			executorJson.put("_sleepCount",StringUtil.humanReadableNumber(writerExecutor.getWriterExecutorStats().getSleepCount()));
			executorJson.put("writer_time_buckets",writerExecutor.getWriterExecutorStats().getWriteTimeBucketStats().getTimeBucketStats());
			executorJson.put("uniqKey", uniqKeyArray);
			jsonArray.put(executorJson);
		}
		return jsonArray;
	}

	/**
	 * Reports process-wide counters only. Here executor_count counts the executors of the LSMM
	 * delegator instance alone; the agent delegator's executors are not included.
	 */
	public static JSONObject getLogServerStats() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("read_count",LogServerStats.getReadLogCount());
		jsonObject.put("_read_count", StringUtil.humanReadableNumber(LogServerStats.getReadLogCount()));
		jsonObject.put("write_count",LogServerStats.getWriterLogCount());
		jsonObject.put("_write_count",StringUtil.humanReadableNumber(LogServerStats.getWriterLogCount()));
		jsonObject.put("swap_count", LogServerStats.getSwapCount());
		jsonObject.put("_swap_count", StringUtil.humanReadableNumber(LogServerStats.getSwapCount()));
		jsonObject.put("queue_full",LogServerStats.getQueueFullCount());
		jsonObject.put("_queue_full", StringUtil.humanReadableNumber(LogServerStats.getQueueFullCount())); 
		jsonObject.put("writer_time_buckets", LogServerStats.getWriterTimeBucketStats().getTimeBucketStats());
		jsonObject.put("reader_time_buckets", LogServerStats.getReaderTimeBucketStats().getTimeBucketStats());
		jsonObject.put("executor_count", LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().getWriterExecutorList().size());
		return jsonObject;
	}


	/**
	 * Appends to the caller's array instead of returning a new one. The iterator is drained in the
	 * process, so the caller must obtain a fresh one to walk the same log managers again.
	 */
	public static void getLiveLogsExecutorDetails(JSONArray jsonArray, Iterator<Map.Entry<String, LogManager>> iterator) {
		while(iterator.hasNext()) {
			LogManager lm = iterator.next().getValue();
			JSONObject logManagerJson = new JSONObject();
			logManagerJson.put("read_count",lm.getLogManagerStats().getReadLogCount());
			logManagerJson.put("_read_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getReadLogCount()));
			logManagerJson.put("write_count",lm.getLogManagerStats().getWriterLogCount());
			logManagerJson.put("_write_count",StringUtil.humanReadableNumber(lm.getLogManagerStats().getWriterLogCount()));
			logManagerJson.put("logmanager_key", lm.getLogHeaderConf().getUniqueKey());
			jsonArray.put(logManagerJson);
			
		}
	}
	
	/**
	 * Builds the per-log-manager entry used in the "uniqKey" array. It holds one object for each
	 * writer registry, followed by the log manager's own totals and its unique key. queue_size is
	 * the queue's length at the moment of this call, not a cumulative figure.
	 */
	private static JSONObject getLogManagerStats(LogManager lm) {
		JSONObject logManagerJson = new JSONObject();
		LogWriterHandler writerHandler =lm.getLogWriterHandler();
		List<LogWriterRegistry> writerRegistryLst = writerHandler.getLogWriterRegistryList();
		JSONArray jsonWriterArray = new JSONArray();
		for(LogWriterRegistry registry :writerRegistryLst) {
			JSONObject writerJSON = new JSONObject();
			writerJSON.put("writer_name", registry.getLogWriter().getName());
			// sizeInt is read twice here, so the raw and human-readable values can differ if the
			// queue changes between the two reads.
			writerJSON.put("queue_size",registry.getQueue().sizeInt());
			writerJSON.put("_queue_size",StringUtil.humanReadableNumber(registry.getQueue().sizeInt())); 
			writerJSON.put("queue_full_count",registry.getLogWriterStats().getQueueFullCount());
			writerJSON.put("_queue_full_count",StringUtil.humanReadableNumber(registry.getLogWriterStats().getQueueFullCount())); 
			writerJSON.put("read_count",registry.getLogWriterStats().getReadLogCount()); 
			writerJSON.put("_read_count",StringUtil.humanReadableNumber(registry.getLogWriterStats().getReadLogCount()));
			writerJSON.put("write_count",registry.getLogWriterStats().getWriterLogCount());
			writerJSON.put("_write_count",StringUtil.humanReadableNumber(registry.getLogWriterStats().getWriterLogCount()));
			writerJSON.put("swap_count",registry.getLogWriterStats().getSwapCount()); 
			writerJSON.put("_swap_count",StringUtil.humanReadableNumber(registry.getLogWriterStats().getSwapCount())); 
			writerJSON.put("writer_time_buckets", registry.getLogWriterStats().getWriterTimeBucketStats().getTimeBucketStats());
			writerJSON.put("reader_time_buckets", registry.getLogWriterStats().getReaderTimeBucketStats().getTimeBucketStats());
			jsonWriterArray.put(writerJSON);

		}
		// Reports whether the connection is marked closed. Note that register on
		// LogManagerWriterExecutor resets this flag to false when it reuses an existing log
		// manager.
		logManagerJson.put("lm_connclosed", lm.isConnectionClosed());
		logManagerJson.put("writers", jsonWriterArray);
		logManagerJson.put("queue_full_count", lm.getLogManagerStats().getQueueFullCount());
		logManagerJson.put("_queue_full_count",StringUtil.humanReadableNumber(lm.getLogManagerStats().getQueueFullCount())); 
		logManagerJson.put("read_count",lm.getLogManagerStats().getReadLogCount()); 
		logManagerJson.put("_read_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getReadLogCount()));
		logManagerJson.put("write_count",lm.getLogManagerStats().getWriterLogCount());
		logManagerJson.put("_write_count",StringUtil.humanReadableNumber(lm.getLogManagerStats().getWriterLogCount()));
		logManagerJson.put("swap_count",lm.getLogManagerStats().getSwapCount()); 
		logManagerJson.put("_swap_count",StringUtil.humanReadableNumber(lm.getLogManagerStats().getSwapCount())); 
		logManagerJson.put("writer_time_buckets", lm.getLogManagerStats().getWriterTimeBucketStats().getTimeBucketStats());
		logManagerJson.put("reader_time_buckets", lm.getLogManagerStats().getReaderTimeBucketStats().getTimeBucketStats());
		logManagerJson.put("logmanager_key", lm.getLogHeaderConf().getUniqueKey());
		return logManagerJson;	
	}
	
	
}
