/*
 * Sends structured log records and keeps in-process metrics that are themselves shipped as log
 * records. A record passed to log gets its missing mandatory fields filled, then goes to one
 * LogSource per log type name, built lazily under a lock as either a local source or a routed one.
 * The metric methods turn a key/value map into a registry name and fetch or create a counter,
 * timer, meter or gauge in one shared MetricRegistry, mostly through loading caches. A task
 * scheduled when the class loads runs sendMetrics every five minutes. That task turns each
 * registered metric into a record logged under type "metricbeat" and drops counters and timers
 * that have stayed idle.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.metrics.LogMeter;
import com.zoho.logs.common.metrics.LogTimer;
import com.zoho.logs.common.metrics.MultiAttributeCounter;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.source.LocalLoggingSource;
import com.zoho.logs.logclient.v2.source.LogSource;
import com.zoho.logs.logclient.v2.source.LogSourceInternal;
import com.zoho.logs.logclient.v2.target.RoutingUnit;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;
import com.zoho.logs.shaded.com.codahale.metrics.Histogram;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;
import com.zoho.logs.shaded.com.codahale.metrics.Metric;
import com.zoho.logs.shaded.com.codahale.metrics.MetricRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Snapshot;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static, so the first use of the class reads the agent config, resolves host
 * details and schedules the metrics sender.
 */
public class LogAPI {

	private static final Logger LOGGER = Logger.getLogger(LogAPI.class.getName());
	/**
	 * Keyed only by log type name, because project and service come from config and are fixed for
	 * the process. It is a concurrent map so getLogSource can read it without taking LOCK.
	 */
	private static final Map<String, LogSource> ID_KEY_VS_LOG_SOURCE = Maps.newConcurrentMap();
	/**
	 * Guards creation of sources and the bulk clear/remove operations so they cannot interleave.
	 */
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());
	/**
	 * One registry for every metric made here. sendMetrics parses each registered name back as a
	 * JSON object, so every name put in it must be JSON text.
	 */
	private static final MetricRegistry REGISTRY = new MetricRegistry();
	/**
	 * Resolved once at class load and stamped into records that lack "account"; APP_IP likewise
	 * fills "_zl_host".
	 */
	private static final String ACCOUNT = CommonUtil.getHostAccount();
	private static final String APP_IP = CommonUtil.getHostIpAddress();
	/**
	 * Read once at class load and may be null; getLogSource only logs when either name is null and
	 * still builds a source.
	 */
	public static final String SERVICE_NAME = AgentConfigManager.AGENT_CONFIG.getString("service.name");
	public static final String PROJECT_NAME = AgentConfigManager.AGENT_CONFIG.getString("project.name");
	/**
	 * Used both as the initial delay and as the delay between runs of sendMetrics.
	 */
	private static final long METRICS_SEND_SCHEDULE_IN_MINUTES = 5;
	private static final String DELTA = "delta";
	private static final String COUNT = "count";
	private static final String ONE_MIN_RATE = "one_min_rate";
	private static final String FIVE_MIN_RATE = "five_min_rate";
	private static final String FIFTEEN_MIN_RATE = "fifteen_min_rate";
	private static final String MEAN_MIN_RATE = "mean_min_rate";
	private static final String MIN_TIME = "min_time";
	private static final String MAX_TIME = "max_time";
	private static final String MEAN_TIME = "mean_Time";
	private static final String STDEV_TIME = "stdev_time";
	private static final String MED_TIME = "med_time";
	private static final String PERCENTILE_75 = "percentile_75";
	private static final String PERCENTILE_95 = "percentile_95";
	private static final String PERCENTILE_98 = "percentile_98";
	private static final String PERCENTILE_99 = "percentile_99";
	private static final String PERCENTILE_999 = "percentile_999";
	private static final String PERCENTILE_25 = "percentile_25";
	private static final String PERCENTILE_50 = "percentile_50";
	private static final String MIN_VAL = "min_val";
	private static final String MAX_VAL = "max_val";
	private static final String MEAN_VAL = "mean_val";
	private static final String STDEV_VAL = "stdev_val";
	private static final String MED_VAL = "med_val";
	/**
	 * On a cache miss the loader first reuses a counter already in the registry that matches the
	 * startsWithFilter for the name, and only registers a new one otherwise.
	 * MetricRegistry.register rejects a duplicate name, so this check is what lets an entry
	 * evicted from the cache or invalidated be loaded again without an error.
	 */
	private static final LoadingCache<String, Counter> METRIC_COUNTER_CACHE = CaffeineCacheManager.createCacheForStringKey(new CaffeineCacheManager.CacheName(LogAPI.class, "LogCounter"), 10000, (name) -> {
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(name)).values().iterator();
		if(iterator.hasNext()) {
			return (LogCounter) iterator.next();
		}
		LogCounter counter = new LogCounter();
		REGISTRY.register(name, counter);
		return counter;
	});
	/**
	 * Same load-or-register pattern as the counter cache, for timers used by getTimeContext and
	 * metricTimer.
	 */
	private static final LoadingCache<String, Timer> METRIC_TIMER_CACHE = CaffeineCacheManager.createCacheForStringKey(new CaffeineCacheManager.CacheName(LogAPI.class, "LogTimer"), 10000, (name) -> {
		Iterator<Timer> iterator = REGISTRY.getTimers(LogAgentMetricsUtil.startsWithFilter(name)).values().iterator();
		if(iterator.hasNext()) {
			return (LogTimer) iterator.next();
		}
		LogTimer timer = new LogTimer();
		REGISTRY.register(name, timer);
		return timer;
	});
	/**
	 * Same load-or-register pattern, for meters used by metricMeter.
	 */
	private static final LoadingCache<String, Meter> METRIC_METER_CACHE = CaffeineCacheManager.createCacheForStringKey(new CaffeineCacheManager.CacheName(LogAPI.class, "LogMeter"), 10000, (name) -> {
		Iterator<Meter> iterator = REGISTRY.getMeters(LogAgentMetricsUtil.startsWithFilter(name)).values().iterator();
		if(iterator.hasNext()) {
			return (LogMeter) iterator.next();
		}
		LogMeter meter = new LogMeter();
		REGISTRY.register(name, meter);
		return meter;
	});
	static {
		// If scheduling fails the error is only logged, so the class still loads but metrics are
		// never sent periodically.
		try {
			AgentScheduleManager.scheduleWithFixedDelay(LogAPI::sendMetrics, METRICS_SEND_SCHEDULE_IN_MINUTES, METRICS_SEND_SCHEDULE_IN_MINUTES, TimeUnit.MINUTES);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while scheduling metrics sender", e);
		}
	}

	/**
	 * Returns the cached source for the log type, creating it once. The double-checked read keeps
	 * the common path lock-free.
	 */
	private static LogSource getLogSource(String logTypeName) throws IOException
	{
		LogSource logSource = ID_KEY_VS_LOG_SOURCE.get(logTypeName);

		if(logSource == null)
		{
			try (CloseableLock.ResourceLock resourceLock = LOCK.lock())
			{
				// Re-read under the lock so two threads that both missed on the fast path do not
				// build two sources.
				logSource = ID_KEY_VS_LOG_SOURCE.get(logTypeName);
				if(logSource == null)
				{
					if(SERVICE_NAME == null || PROJECT_NAME == null)
					{
						LOGGER.log(Level.SEVERE, "project name or servicename is null");
					}

					ProjectServiceLogTypeNames idKey = new ProjectServiceLogTypeNames( PROJECT_NAME, SERVICE_NAME, logTypeName);

					// Local mode or an invalid log type gets a LocalLoggingSource; every other
					// type gets a LogSourceInternal with its own RoutingUnit built from the agent
					// config.
					if(AgentConfigManager.isLocal() || AgentConfigManager.isInValidLogType(logTypeName))
					{
						try
						{
							logSource = new LocalLoggingSource(idKey);
						}
						catch ( IOException e )
						{
							// The IOException propagates before the map is updated, so nothing is
							// cached and the next call tries to build the source again.
							throw e;
						}
					}
					else {

						RoutingUnit routingUnit = new RoutingUnit(idKey, AgentConfigManager.AGENT_CONFIG);
						logSource = new LogSourceInternal(idKey, routingUnit);
					}
					// Stored only after the source is fully built, so lock-free readers never see
					// a half-made entry.
					ID_KEY_VS_LOG_SOURCE.put(logTypeName, logSource);
				}
			}
		}
		return logSource;
	}

	/**
	 * When the agent is disabled this returns true without creating a source or touching the
	 * record. Otherwise it returns the source's own accept result.
	 */
	public static boolean log(String logTypeName, ZLMap log) throws IOException {
		if(AgentConfigManager.isLogAgentEnabled()) {
			return getLogSource(logTypeName).log(checkAndUpdateMandatoryFields(log, logTypeName));
		}
		return true;
	}

	/**
	 * Mutates and returns the same map. The first eight fields are written only when absent, so
	 * caller values win. The timestamp and received time come from two separate clock reads and
	 * can differ by a millisecond.
	 */
	public static ZLMap checkAndUpdateMandatoryFields(ZLMap log, String logTypeName) {
		if(!log.contains("_zl_timestamp")) {
			log.put("_zl_timestamp", DateUtil.getCurrentTimeMillis());
		}
		if(!log.contains("_zl_received_time")) {
			log.put("_zl_received_time", DateUtil.getCurrentTimeMillis());
		}
		if(!log.contains("account")) {
			log.put("account", ACCOUNT);
		}
		if(!log.contains("_zl_host")) {
			log.put("_zl_host", APP_IP);
		}
		if(!log.contains("orgname")) {
			log.put("orgname", PROJECT_NAME);
		}
		if(!log.contains("service")) {
			log.put("service", SERVICE_NAME);
		}
		if(!log.contains("logtype")) {
			log.put("logtype", logTypeName);
		}
		if(!log.contains("_zl_process_id")) {
			log.put("_zl_process_id", Util.getProcessID());
		}
		// Added only when the component list is non-empty; with an empty list any caller value
		// under this key is kept.
		if(!LogClientUtil.zacComponentList.isEmpty()) {
			log.put("_zl_zac_components", LogClientUtil.zacComponentList);
		}
		// Location and zac service name are written every time, overwriting any value the caller
		// set.
		log.put("_zl_location", LogClientUtil.zacLocation);
		log.put("_zl_zac_service_name", LogClientUtil.zacServiceName);
		return log;
	}

	/**
	 * The source is resolved once for the whole batch. The return value counts accepted records:
	 * with three records and the second rejected, it is 2. When the agent is disabled, logs.size()
	 * is returned as if all were accepted. An exception from the source stops the loop after
	 * earlier records were already passed on.
	 */
	public static int log(String logTypeName, Collection<ZLMap> logs) throws IOException {
		int successLogs = 0;
		if(!AgentConfigManager.isLogAgentEnabled()) {
			return logs.size();
		}
		LogSource logSource = getLogSource(logTypeName);
		for(ZLMap log : logs) {
			if(logSource.log(checkAndUpdateMandatoryFields(log, logTypeName)))  {
				successLogs++;
			}
		}
		return successLogs;
	}

	@Deprecated
	public static void clearExisitingSource() {
		try (CloseableLock.ResourceLock resourceLock = LOCK.lock())
		{
			ID_KEY_VS_LOG_SOURCE.clear();
		}
	}

	@Deprecated
	public static void removeSource(ProjectServiceLogTypeNames idKey) {
		try (CloseableLock.ResourceLock resourceLock = LOCK.lock())
		{
			ID_KEY_VS_LOG_SOURCE.remove(idKey.logTypeName);
		}
	}

	/**
	 * Copies and clears under one lock hold, so no source is created between the copy and the
	 * clear. Later log calls build fresh sources, and the caller now holds the only references to
	 * the old ones.
	 */
	public static Map<String,LogSource> clearAndGetLogSource() {
		Map<String,LogSource> sourceCopy;
		try (CloseableLock.ResourceLock resourceLock = LOCK.lock())
		{
			sourceCopy = Maps.newHashMap();
			sourceCopy.putAll(ID_KEY_VS_LOG_SOURCE);
			ID_KEY_VS_LOG_SOURCE.clear();
			return sourceCopy;
		}
	}

	/**
	 * Both limits are checked before any name is built. counts is passed straight to the counter's
	 * inc, one value per attribute slot as MultiAttributeCounter defines it.
	 */
	public static void metricMultiLevelCount(Map<String, String> keyVsValue, List<String> attributes, long... counts) throws JsonProcessingException, LogException {
		if (keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		if (attributes.size() > AgentConfigManager.getMaxNumberOfAllowedMultiAttributeCounter()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_MULTI_LEVEL_COUNTER_LIMIT_EXCEEDED, "Number of max allowed multi level counter limit exceeded");
		}

		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(metricsName)).values().iterator();
		// A counter already registered under a matching name must be a MultiAttributeCounter, or
		// this cast fails. The miss path rechecks inside the synchronized metricCustomCount.
		MultiAttributeCounter counter = iterator.hasNext() ? (MultiAttributeCounter) iterator.next() : metricCustomCount(metricsName, attributes);
		counter.inc(counts);
	}

	/**
	 * With throwException false, any failure, including the key-limit LogException, is logged and
	 * swallowed.
	 */
	public static void metricCountWithOrWithOutException(Map<String, String> keyVsValue, long count, boolean throwException) throws Exception {
		try {
			metricCount(keyVsValue, count);
		}
		catch (Exception e) {
			if (throwException)
				throw e;
			LOGGER.log(Level.SEVERE, "Exception occurred while updating metric count", e);
		}
	}
	public static Counter metricCount(Map<String, String> keyVsValue, long count) throws JsonProcessingException, LogException {
		return metricCount(keyVsValue, count, true);
	}
	/**
	 * The auto-remove flag is reset on every call, so the most recent caller's choice applies.
	 * Both this block and populateLogCounter lock METRIC_COUNTER_CACHE, so an increment cannot
	 * land between a delta commit and its zero check, or on a counter that is being removed.
	 */
	public static Counter metricCount(Map<String, String> keyVsValue, long count, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		LogCounter counter;
		synchronized (METRIC_COUNTER_CACHE) {
			counter = (LogCounter) METRIC_COUNTER_CACHE.get(metricsName);
			counter.setAutoRemoveOnNoCounts(isAutoRemoveOnNoCounts);
			counter.inc(count);
		}
		return counter;
	}

	public static Timer.Context getTimeContext(Map<String, String> keyVsValue) throws JsonProcessingException, LogException {
		return getTimeContext(keyVsValue, true);
	}
	/**
	 * Returns a running context; the duration is recorded only when the caller stops it. Unlike
	 * counters, this path takes no lock against populateLogTimer.
	 */
	public static Timer.Context getTimeContext(Map<String, String> keyVsValue, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		LogTimer logTimer = (LogTimer) METRIC_TIMER_CACHE.get(metricsName);
		logTimer.setAutoRemoveOnNoCounts(isAutoRemoveOnNoCounts);
		return logTimer.time();
	}

	public static LogTimer metricTimer(Map<String, String> keyVsValue) throws JsonProcessingException, LogException {
		return metricTimer(keyVsValue, true);
	}
	/**
	 * Returns the timer itself so the caller can record durations directly; the flag is reset here
	 * as in getTimeContext.
	 */
	public static LogTimer metricTimer(Map<String, String> keyVsValue, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		LogTimer logTimer = (LogTimer) METRIC_TIMER_CACHE.get(metricsName);
		logTimer.setAutoRemoveOnNoCounts(isAutoRemoveOnNoCounts);
		return logTimer;
	}
	/**
	 * Static synchronized, so it locks on the LogAPI class and not on METRIC_COUNTER_CACHE. The
	 * registry is checked again inside so two concurrent misses register only one counter.
	 */
	private static synchronized MultiAttributeCounter metricCustomCount(String metricName, List<String> attributes)
	{
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(metricName)).values().iterator();
		if(iterator.hasNext()) {
			return (MultiAttributeCounter) iterator.next();
		}
		MultiAttributeCounter counter = new MultiAttributeCounter(attributes);
		REGISTRY.register(metricName, counter);
		return counter;
	}
	public static Meter metricMeter(Map<String, String> keyVsValue, long count) throws JsonProcessingException, LogException {
		return metricMeter(keyVsValue, count, true);
	}
	/**
	 * Marks count events on the meter shared by every caller that builds the same name.
	 */
	public static Meter metricMeter(Map<String, String> keyVsValue, long count, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		LogMeter meter = (LogMeter) METRIC_METER_CACHE.get(metricsName);
		meter.setAutoRemoveOnNoCounts(isAutoRemoveOnNoCounts);
		meter.mark(count);
		return meter;
	}

	/**
	 * Replaces any gauge already registered under the same name, so the last registration wins.
	 */
	public static void metricGauge(Map<String, String> keyVsValue, Gauge<Long> gauge) throws JsonProcessingException, LogException
	{
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}

		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		metricGauge(metricsName, gauge);
	}
	/**
	 * The existing gauge is removed first because register rejects a duplicate name. Only gauges
	 * are removed, so if the name belongs to another metric type, register still fails.
	 */
	private static void metricGauge(String metricName, @SuppressWarnings("rawtypes") Gauge gauge)
	{
		if(REGISTRY.getGauges().containsKey(metricName)) {
			REGISTRY.remove(metricName);
		}
		REGISTRY.register(metricName, gauge);
	}

	/**
	 * Removes a metric of any type from the registry only. The loading caches are not touched
	 * here.
	 */
	public static void removeMetrics(String metricName) {
		REGISTRY.remove(metricName);
	}

	/**
	 * Logs at INFO every gauge whose name has group "Queue" and whose value is not zero. For a
	 * name {"group":"Queue","name":"q1"} reading 5, the parsed map is logged with "value" = "5".
	 */
	public static void printNonEmptyQueueMetrics()
	{
		Map<String, Gauge> metrics = REGISTRY.getGauges();

		try
		{
			for( Map.Entry<String, Gauge> entry : metrics.entrySet() )
			{

				@SuppressWarnings("rawtypes")
				Map keyVsValue = JacksonLibrary.MAPPER.readValue(entry.getKey(), Map.class);

				// Names without a group default to "" and are skipped; a group value must be a
				// string for this cast.
				if(((String)keyVsValue.getOrDefault("group", "")).equals("Queue"))
				{
					String value = String.valueOf(entry.getValue().getValue());

					// Compares the text form, so only a value that prints exactly as "0" counts as
					// empty.
					if(!value.equals("0"))
					{
						keyVsValue.put("value", value);
						LOGGER.log(Level.INFO, "Queue Approx Loss {0}", keyVsValue);
					}
				}
			}
		}
		catch ( Exception e )
		{
			LOGGER.log(Level.SEVERE, "Exception while sending metrics", e);
		}

	}

	/**
	 * Runs on the scheduler. Each metric becomes one record: the name's JSON fields, the
	 * type-specific values, the war name and the build details.
	 */
	public static void sendMetrics() {
		try {
			Map<String, Metric> metrics = REGISTRY.getMetrics();
			for (Map.Entry<String, Metric> entry: metrics.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, String> keyVsValue = JacksonLibrary.MAPPER.readValue(entry.getKey(), Map.class);
				ZLMap zlmap = new ZLMap();
				LOGGER.log(Level.FINEST, "Map {0}", keyVsValue);
				keyVsValue.forEach((k, v) -> {
					zlmap.put(k, v);
				});
				Metric metric = entry.getValue();
				if(metric instanceof Gauge) {
					// The cast requires gauges that return Long, which the public metricGauge
					// enforces through Gauge<Long>.
					zlmap.put("value", (Long)((Gauge)metric).getValue());
				}
				else if(metric instanceof MultiAttributeCounter)
				{
					populateMultiAttributeCounter(zlmap, ((MultiAttributeCounter)metric));
				}
				else if(metric instanceof LogCounter) {
					if(!populateLogCounter(zlmap, ((LogCounter)metric), entry.getKey())) {
						// A false result means the counter was idle on this pass and may have been
						// removed, so no record is sent for it.
						continue;
					}
				}
				else if(metric instanceof LogMeter) {
					populateLogMeter(zlmap, ((LogMeter)metric));
				}
				else if(metric instanceof LogTimer) {
					if(!populateLogTimer(zlmap, ((LogTimer)metric), entry.getKey())) {
						continue;
					}
				}
				else {
					// Histograms and any other metric types are not sent by this pass.
					continue;
				}
				zlmap.put("war_name", Util.getWarName());
				LogClientUtil.populateBuildDetails(zlmap);
				// Goes through log, so the record also gets its mandatory fields with log type
				// "metricbeat". If the agent is disabled nothing leaves, and the result is
				// ignored.
				log("metricbeat", zlmap);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending metrics", e);
		}
	}

	/**
	 * Reports the counter and tracks idleness across passes. For deltas 4, 0, 0: pass one sends
	 * delta 4 and clears the flag. Pass two sends delta 0 and sets the flag. Pass three sees a
	 * second zero, sends nothing and, with auto-remove on, unregisters the counter.
	 */
	private static boolean populateLogCounter(ZLMap zlmap, LogCounter counter, String metricsName) {
		long delta;
		synchronized (METRIC_COUNTER_CACHE) {
			delta = counter.getDeltaAndCommit();
			if(delta == 0) {
				if(counter.isDeltaZero()) {
					if(counter.isAutoRemoveOnNoCounts()) {
						removeMetrics(metricsName);
						// Invalidated together with the registry removal. The next metricCount
						// then finds nothing in the registry and registers a fresh counter
						// starting at zero.
						METRIC_COUNTER_CACHE.invalidate(metricsName);
						return false;
					}
					else {
						return false;
					}
				}
				else {
					counter.setDeltaZero(true);
				}
			}
			else {
				counter.setDeltaZero(false);
			}
		}
		// The total count is read after the lock is released, so it can include increments made
		// after the delta was committed.
		zlmap.put(COUNT, counter.getCount());
		zlmap.put(DELTA, delta);
		return true;
	}

	/**
	 * Meters are always sent and have no idle tracking.
	 */
	private static void populateLogMeter(ZLMap zlmap, LogMeter logMeter) {
		zlmap.put(COUNT, logMeter.getCount()); 
		zlmap.put(DELTA, logMeter.getDelta());
		zlmap.put(ONE_MIN_RATE, logMeter.getOneMinuteRate());
		zlmap.put(FIVE_MIN_RATE, logMeter.getFiveMinuteRate());
		zlmap.put(FIFTEEN_MIN_RATE, logMeter.getFifteenMinuteRate());
		zlmap.put(MEAN_MIN_RATE, logMeter.getMeanRate());
	}
	/**
	 * Same idle rule as populateLogCounter: a first zero delta is still sent, and a second
	 * consecutive zero skips the timer or removes it. Unlike counters, this runs without
	 * METRIC_COUNTER_CACHE or any other lock.
	 */
	private static boolean populateLogTimer(ZLMap zlmap, LogTimer logTimer, String metricsName) {
		long delta = logTimer.getDeltaAndCommit();
		if(delta == 0) {
			if(logTimer.isDeltaZero()) {
				if(logTimer.isAutoRemoveOnNoCounts()) {
					removeMetrics(metricsName);
					METRIC_TIMER_CACHE.invalidate(metricsName);
					return false;
				}
				else {
					return false;
				}
			}
			else {
				logTimer.setDeltaZero(true);
			}
		}
		else {
			logTimer.setDeltaZero(false);
		}
		zlmap.put(COUNT, logTimer.getCount()); 
		zlmap.put(DELTA, delta);
		zlmap.put(ONE_MIN_RATE, logTimer.getOneMinuteRate());
		zlmap.put(FIVE_MIN_RATE, logTimer.getFiveMinuteRate());
		zlmap.put(FIFTEEN_MIN_RATE, logTimer.getFifteenMinuteRate());
		zlmap.put(MEAN_MIN_RATE, logTimer.getMeanRate());

		// Snapshot statistics are in whatever unit the timer records durations in.
		Snapshot snapShot = logTimer.getSnapshot();
		zlmap.put(MAX_TIME, snapShot.getMax());
		zlmap.put(MIN_TIME, snapShot.getMin());
		zlmap.put(MEAN_TIME, snapShot.getMean()); 
		zlmap.put(STDEV_TIME, snapShot.getStdDev());
		zlmap.put(MED_TIME, snapShot.getMedian());
		zlmap.put(PERCENTILE_75, snapShot.get75thPercentile());
		zlmap.put(PERCENTILE_95, snapShot.get95thPercentile());
		zlmap.put(PERCENTILE_98, snapShot.get98thPercentile());
		zlmap.put(PERCENTILE_99, snapShot.get99thPercentile());
		zlmap.put(PERCENTILE_999, snapShot.get999thPercentile());

		return true;
	}

	/**
	 * Attributes and counters are matched by index, so the attribute list must be at least as long
	 * as the counter array. Each slot's delta is committed every pass, and these counters are
	 * never removed for idleness.
	 */
	private static void populateMultiAttributeCounter(ZLMap zlmap, MultiAttributeCounter logCountMetric)
	{
		List<String> attributes = logCountMetric.getAttributes();
		LogCounter[] counters = logCountMetric.getCounters();

		for(int i = 0; i < counters.length; i++) {
			// Keys are built from the attribute name with the count or delta suffix via
			// StringUtil.combineStrings, giving two fields per attribute.
			zlmap.put(StringUtil.combineStrings("_", attributes.get(i), COUNT), counters[i].getCount());
			zlmap.put(StringUtil.combineStrings("_", attributes.get(i), DELTA), counters[i].getDeltaAndCommit());
		}
	}

	/**
	 * Public helper that fills a record with a histogram's count and snapshot statistics; the 25th
	 * and 50th percentiles come from getValue quantiles. sendMetrics does not call it.
	 */
	public static void populateHistogram(Histogram histogram, ZLMap zlmap) {

		Snapshot snapShot = histogram.getSnapshot();

		zlmap.put(COUNT, histogram.getCount());
		zlmap.put(MIN_VAL, snapShot.getMin());
		zlmap.put(MAX_VAL, snapShot.getMax());
		zlmap.put(MEAN_VAL, snapShot.getMean());
		zlmap.put(STDEV_VAL, snapShot.getStdDev());
		zlmap.put(MED_VAL, snapShot.getMedian());
		zlmap.put(PERCENTILE_25, snapShot.getValue(0.25));
		zlmap.put(PERCENTILE_50, snapShot.getValue(0.50));
		zlmap.put(PERCENTILE_75, snapShot.get75thPercentile());
		zlmap.put(PERCENTILE_95, snapShot.get95thPercentile());
		zlmap.put(PERCENTILE_98, snapShot.get98thPercentile());
		zlmap.put(PERCENTILE_99, snapShot.get99thPercentile());
		zlmap.put(PERCENTILE_999, snapShot.get999thPercentile());
	}
}
