/*
 * Builds JSON views of the shared message metrics map for a metrics UI, grouped by source type,
 * organisation, service, log type or topic partition. Each public getter walks
 * MessageMetrics.getMetrics(), keeps names that MetricFilter accepts for a given type, and files
 * every metric under a name key and then a unit key. populateMeterJsonObject adds each meter's
 * count and rates onto whatever that unit object already holds, so several metrics that land on
 * the same key are summed. For organisations, an optional descending quicksort on one unit and
 * time window picks the top orgs before the walk. getOrgOrServiceOrLogTypeMetrics is the entry
 * point that maps a UI level to one of these getters.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.metrics.ExtendedMetricsName;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.logclient.v2.metrics.MetricName;
import com.zoho.logs.common.metrics.MetricUnitsAndTypes;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;
import com.zoho.logs.shaded.com.codahale.metrics.Metered;
import com.zoho.logs.shaded.com.codahale.metrics.Metric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class MetricsUiUtil {

	private static final Logger LOGGER = Logger.getLogger(MetricsUiUtil.class.getName());

	/**
	 * Grouping levels a metric can be viewed at. CombinationsOFLevelUI combines them into the
	 * views the UI offers.
	 */
	public static enum Level {
		SOURCETYPE, COMMON, ORG, SERVICE, LOGTYPE, PARTITION
	}

	/**
	 * Each constant names a UI view and the chain of levels it drills through. For example,
	 * ORGSERVICELOGTYPE is org, then service, then log type. getOrgOrServiceOrLogTypeMetrics
	 * switches on these constants.
	 */
	public static enum CombinationsOFLevelUI {
		COMMON(Level.COMMON), SOURCETYPE(Level.SOURCETYPE), ORG(Level.ORG), ORGSERVICE(Level.ORG, Level.SERVICE),
		ORGSERVICELOGTYPE(Level.ORG, Level.SERVICE, Level.LOGTYPE);

		Level[] levels;

		private CombinationsOFLevelUI(Level... levels) {
			this.levels = levels;
		}

		/**
		 * Returns the enum's own array rather than a copy, so a caller that writes into it changes
		 * the levels of that constant for every later caller.
		 */
		public Level[] getLevels() {
			return levels;
		}
	}

	/**
	 * JSON key names written into each unit object. READABLE is prefixed to a key to hold its
	 * formatted text, so COUNT gets a companion key "readable_count".
	 */
	public static class MeteredKeys {
		public static final String COUNT = "count";
		public static final String MEAN_RATE = "meanRate";
		public static final String FIFTEEN_MINUTE_RATE = "fifteenMinuteRate";
		public static final String ONE_MINUTE_RATE = "oneMinuteRate";
		public static final String FIVE_MINUTE_RATE = "fiveMinuteRate";
		public static final String READABLE = "readable_";

	}

	/**
	 * Adds the figures of sourceObj to those already in jsonObject, then refreshes the readable_
	 * keys. sourceObj must be a Metered or a JSONObject; any other type fails the JSONObject cast.
	 * A null source only logs and leaves jsonObject unchanged. Example: the target holds count 10
	 * and meanRate 1.5, and a meter reports 5 and 0.5, so the target ends with count 15 and
	 * meanRate 2.0.
	 */
	public static void populateMeterJsonObject(JSONObject jsonObject, Object sourceObj, boolean isCount,
			boolean isBytes) {
		if (sourceObj == null) {
			LOGGER.log(java.util.logging.Level.INFO, "Source Object is null {0}", jsonObject);
			return;
		}
		double newMeanRate;
		double newOneMinuteRate;
		double newFiveMinuteRate;
		double newFifteenMinuteRate;
		long newCount;
		// A live Metered is read directly. The JSONObject branch exists so that unit objects
		// already built here, as in consolidateOverallJson, can be summed in the same way.
		if (sourceObj instanceof Metered) {
			Metered meter = (Metered) sourceObj;
			newCount = meter.getCount();
			newMeanRate = meter.getMeanRate();
			newOneMinuteRate = meter.getOneMinuteRate();
			newFiveMinuteRate = meter.getFiveMinuteRate();
			newFifteenMinuteRate = meter.getFifteenMinuteRate();
		} else {
			JSONObject sourceJsonbj = (JSONObject) sourceObj;
			// Missing keys in a JSON source count as zero, so a partial object adds nothing for
			// the fields it lacks.
			newCount = sourceJsonbj.optLong(MeteredKeys.COUNT);
			newMeanRate = sourceJsonbj.optDouble(MeteredKeys.MEAN_RATE, 0);
			newOneMinuteRate = sourceJsonbj.optDouble(MeteredKeys.ONE_MINUTE_RATE, 0);
			newFiveMinuteRate = sourceJsonbj.optDouble(MeteredKeys.FIVE_MINUTE_RATE, 0);
			newFifteenMinuteRate = sourceJsonbj.optDouble(MeteredKeys.FIFTEEN_MINUTE_RATE, 0);
		}

		long count;
		// The first metric for a key starts the total; later metrics for the same key are added
		// onto it.
		if (jsonObject.has(MeteredKeys.COUNT)) {
			count = jsonObject.optLong(MeteredKeys.COUNT) + newCount;
		} else {
			count = newCount;
		}

		double meanRate;
		if (jsonObject.has(MeteredKeys.MEAN_RATE)) {
			meanRate = jsonObject.optDouble(MeteredKeys.MEAN_RATE, 0) + newMeanRate;
		} else {
			meanRate = newMeanRate;
		}

		double oneMinuteRate;
		if (jsonObject.has(MeteredKeys.ONE_MINUTE_RATE)) {
			oneMinuteRate = jsonObject.optDouble(MeteredKeys.ONE_MINUTE_RATE, 0) + newOneMinuteRate;
		} else {
			oneMinuteRate = newOneMinuteRate;
		}

		double fiveMinuteRate;
		if (jsonObject.has(MeteredKeys.FIVE_MINUTE_RATE)) {
			fiveMinuteRate = jsonObject.optDouble(MeteredKeys.FIVE_MINUTE_RATE, 0) + newFiveMinuteRate;
		} else {
			fiveMinuteRate = newFiveMinuteRate;
		}
		double fifteenMinuteRate;
		if (jsonObject.has(MeteredKeys.FIFTEEN_MINUTE_RATE)) {
			fifteenMinuteRate = jsonObject.optDouble(MeteredKeys.FIFTEEN_MINUTE_RATE, 0) + newFifteenMinuteRate;
		} else {
			fifteenMinuteRate = newFifteenMinuteRate;
		}
		// All five keys are always written back, so formatOutPut can rely on each of them being
		// present.
		jsonObject.put(MeteredKeys.COUNT, count);
		jsonObject.put(MeteredKeys.FIFTEEN_MINUTE_RATE, fifteenMinuteRate);
		jsonObject.put(MeteredKeys.MEAN_RATE, meanRate);
		jsonObject.put(MeteredKeys.ONE_MINUTE_RATE, oneMinuteRate);
		jsonObject.put(MeteredKeys.FIVE_MINUTE_RATE, fiveMinuteRate);

		formatOutPut(jsonObject, isCount, isBytes);

	}

	/**
	 * Writes human-readable copies of the five figures next to the raw ones. isCount is checked
	 * first, so when both flags are true the number format wins over the byte format. When neither
	 * flag is set, no readable_ keys are written. getLong reads each rate back as a whole number
	 * before it is formatted.
	 */
	public static void formatOutPut(JSONObject jsonObject, boolean isCount, boolean isBytes) {
		if (isCount) {
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.COUNT,
					StringUtil.humanReadableNumber(jsonObject.getLong(MeteredKeys.COUNT)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.MEAN_RATE,
					StringUtil.humanReadableNumber(jsonObject.getLong(MeteredKeys.MEAN_RATE)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.FIFTEEN_MINUTE_RATE,
					StringUtil.humanReadableNumber(jsonObject.getLong(MeteredKeys.FIFTEEN_MINUTE_RATE)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.ONE_MINUTE_RATE,
					StringUtil.humanReadableNumber(jsonObject.getLong(MeteredKeys.ONE_MINUTE_RATE)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.FIVE_MINUTE_RATE,
					StringUtil.humanReadableNumber(jsonObject.getLong(MeteredKeys.FIVE_MINUTE_RATE)));

		} else if (isBytes) {
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.COUNT,
					StringUtil.humanReadableByteCount(jsonObject.getLong(MeteredKeys.COUNT)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.MEAN_RATE,
					StringUtil.humanReadableByteCount(jsonObject.getLong(MeteredKeys.MEAN_RATE)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.FIFTEEN_MINUTE_RATE,
					StringUtil.humanReadableByteCount(jsonObject.getLong(MeteredKeys.FIFTEEN_MINUTE_RATE)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.ONE_MINUTE_RATE,
					StringUtil.humanReadableByteCount(jsonObject.getLong(MeteredKeys.ONE_MINUTE_RATE)));
			jsonObject.put(MeteredKeys.READABLE + MeteredKeys.FIVE_MINUTE_RATE,
					StringUtil.humanReadableByteCount(jsonObject.getLong(MeteredKeys.FIVE_MINUTE_RATE)));
		}
	}

	/**
	 * Groups INCOMING metrics by their source type name. Each source object maps unit names to
	 * summed figures and keeps its own "keys" array of those unit names. The top level also gets
	 * "values" (source name to numeric source id), "keys" (the list of source names) and "total"
	 * (per-unit sums over all sources).
	 */
	public static JSONObject getSourceTypeMetrics(String protoCol) {
		int typeToBeFiltered = 0;
		// A null protocol or "0" means no filter. Any other value must parse as an int or parseInt
		// throws NumberFormatException.
		if (protoCol != null) {
			typeToBeFiltered = Integer.parseInt(protoCol);
		}
		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		JSONObject sourceTypeJson = new JSONObject();
		ArrayList<String> keys = new ArrayList<>();
		JSONObject valuesJson = new JSONObject();
		sourceTypeJson.put("values", valuesJson);
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (MetricFilter.matches(MessageMetrics.Type.INCOMING, metricName)) {
				if (typeToBeFiltered != 0) {
					if (metricName.getSource() != typeToBeFiltered) {
						continue;
					}
				}
				JSONObject typeJson;
				// Metrics with the same numeric source share one object keyed by the name that
				// LogTypes.TYPE_VS_NAME gives for that source.
				String source = LogTypes.TYPE_VS_NAME.get(metricName.getSource());
				if (sourceTypeJson.has(source)) {
					typeJson = sourceTypeJson.getJSONObject(source);
				} else {
					typeJson = new JSONObject();
					sourceTypeJson.put(source, typeJson);
				}
				JSONObject unitJson;
				// A unit name is added to the source's "keys" array only when its unit object is
				// first created, so each unit is listed once per source.
				if (typeJson.has(metricName.getUnit().name())) {
					unitJson = typeJson.getJSONObject(metricName.getUnit().name());
				} else {
					unitJson = new JSONObject();
					typeJson.put(metricName.getUnit().name(), unitJson);
					JSONArray unitKeys;
					if (typeJson.has("keys")) {
						unitKeys = typeJson.getJSONArray("keys");
					} else {
						unitKeys = new JSONArray();
						typeJson.put("keys", unitKeys);
					}
					unitKeys.put(metricName.getUnit().name());
				}
				populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
						metricName.getUnit().isBytes());
				// Every metric that passes the filter is also added into the overall "total"
				// section, so total equals the sum across all sources of each unit.
				consolidateMetrics(metricName, metrics.get(metricName), sourceTypeJson);
				valuesJson.put(source, metricName.getSource());
				if (!keys.contains(source)) {
					keys.add(source);
				}
			}
		}
		// The list of source names is put last, after every "keys" lookup on the top level has
		// finished.
		sourceTypeJson.put("keys", keys);
		return sourceTypeJson;
	}

	/**
	 * Adds one metric into jsonObject's "total" section. The section is created on first use, and
	 * it lists each unit once in its own "keys" array in the order the units are first seen.
	 */
	private static void consolidateMetrics(MetricName metricName, Metric metricObject, JSONObject jsonObject) {

		JSONObject totalJson;
		if (jsonObject.has("total")) {
			totalJson = jsonObject.getJSONObject("total");
		} else {
			totalJson = new JSONObject();
			jsonObject.put("total", totalJson);
		}

		JSONObject unitJson;
		if (totalJson.has(metricName.getUnit().name())) {
			unitJson = totalJson.getJSONObject(metricName.getUnit().name());
		} else {
			unitJson = new JSONObject();
			totalJson.put(metricName.getUnit().name(), unitJson);
			JSONArray unitKeys;
			if (totalJson.has("keys")) {
				unitKeys = totalJson.getJSONArray("keys");
			} else {
				unitKeys = new JSONArray();
				totalJson.put("keys", unitKeys);
			}
			unitKeys.put(metricName.getUnit().name());
		}
		populateMeterJsonObject(unitJson, metricObject, metricName.getUnit().isCount(),
				metricName.getUnit().isBytes());
	}

	/**
	 * Sums the "total" section of one result, such as one built by getSourceTypeMetrics, into
	 * responseJson's "total". This lets several results be merged into a single overall figure. A
	 * json without "total" is skipped. If it has "total", that section must contain a "keys"
	 * array, and each key must be a MetricUnitsAndTypes.Unit constant name, or valueOf throws.
	 */
	public static void consolidateOverallJson(JSONObject json, JSONObject responseJson) {
		if (!json.has("total")) {
			return;
		}
		JSONObject totalJson;
		if (responseJson.has("total")) {
			totalJson = responseJson.getJSONObject("total");
		} else {
			totalJson = new JSONObject();
			responseJson.put("total", totalJson);
		}

		JSONObject source = json.getJSONObject("total");
		JSONArray keys = source.getJSONArray("keys");
		for (int i = 0; i < keys.length(); i++) {
			JSONObject sourceUnitJson = source.getJSONObject(keys.getString(i));
			JSONObject unitJson;
			if (totalJson.has(keys.getString(i))) {
				unitJson = totalJson.getJSONObject(keys.getString(i));
			} else {
				unitJson = new JSONObject();
				totalJson.put(keys.getString(i), unitJson);
			}
			// The unit's own flags decide the readable format, matching how the source unit object
			// was first formatted.
			populateMeterJsonObject(unitJson, sourceUnitJson,
					MetricUnitsAndTypes.Unit.valueOf(keys.getString(i)).isCount(),
					MetricUnitsAndTypes.Unit.valueOf(keys.getString(i)).isBytes());
		}

	}

	/**
	 * Sums every PRODUCER metric that has an ExtendedMetricsName into one object per unit, with no
	 * further grouping.
	 */
	public static JSONObject getCommonMetrics() throws Exception {

		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		JSONObject returnJson = new JSONObject();
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (metricName instanceof ExtendedMetricsName) {
				if (MetricFilter.matches(MessageMetrics.Type.PRODUCER, metricName)) {
					JSONObject unitJson;
					if (returnJson.has(metricName.getUnit().name())) {
						unitJson = returnJson.getJSONObject(metricName.getUnit().name());
					} else {
						unitJson = new JSONObject();
						returnJson.put(metricName.getUnit().name(), unitJson);
					}
					populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
							metricName.getUnit().isBytes());
				}
			}
		}
		return returnJson;
	}

	/**
	 * Groups PRODUCER metrics by organisation name, and gives each org object its numeric "id".
	 * When sortUnit is set and more entries than limit carry that unit, only the top orgs chosen
	 * by the sort are kept. With limit entries or fewer, orgs stays null and every org is
	 * included.
	 */
	public static JSONObject getOrgMetrics(MetricUnitsAndTypes.Unit sortUnit, int limit,
			MetricUnitsAndTypes.MeterTime time) throws Exception {
		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		JSONObject returnJson = new JSONObject();
		ArrayList<Long> orgs = null;
		if (sortUnit != null) {
			ArrayList<Map.Entry<MetricName, Metric>> toBeSortedArray = getUnsortedArray(metrics.entrySet(), sortUnit);
			// limit is compared with the number of matching metric entries, not with the number of
			// distinct orgs.
			if (toBeSortedArray.size() > limit) {
				try {
					orgs = getTopOrgForlimit(sort(0, toBeSortedArray.size() - 1, toBeSortedArray, time), limit);
				} catch (ArrayIndexOutOfBoundsException e) {
					try {
						toBeSortedArray = getUnsortedArray(metrics.entrySet(), sortUnit);
						orgs = getTopOrgForlimit(sort(0, toBeSortedArray.size() - 1, toBeSortedArray, time), limit);
					} catch (ArrayIndexOutOfBoundsException ex) {
						LOGGER.log(java.util.logging.Level.INFO, "ArrayIndexoutofbounds exception occured so skipping");
						return returnJson;
					}
				}
			}
		}
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (metricName instanceof ExtendedMetricsName) {
				if (MetricFilter.matches(MessageMetrics.Type.PRODUCER, metricName)) {
					ExtendedMetricsName extendedMetricName = (ExtendedMetricsName) metricName;
					if (orgs != null) {
						if (!orgs.contains(extendedMetricName.getOrgId())) {
							continue;
						}
					}
					// Metrics whose org ids map to the same name are merged under that name, and
					// "id" keeps the first id seen.
					String orgNameString = CommonMMOrServerConf.confObj.getOrgName(extendedMetricName.getOrgId());
					JSONObject typeJson;
					if (returnJson.has(orgNameString)) {
						typeJson = returnJson.getJSONObject(orgNameString);
					} else {
						typeJson = new JSONObject();
						typeJson.put("id", extendedMetricName.getOrgId());
						returnJson.put(orgNameString, typeJson);
					}
					JSONObject unitJson;
					if (typeJson.has(metricName.getUnit().name())) {
						unitJson = typeJson.getJSONObject(metricName.getUnit().name());
					} else {
						unitJson = new JSONObject();
						typeJson.put(metricName.getUnit().name(), unitJson);
					}
					populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
							metricName.getUnit().isBytes());
				}
			}
		}
		return returnJson;
	}

	/**
	 * Groups PRODUCER metrics of a single org by service name, looked up with the org id as a
	 * string. Each service object records the first service id seen as "id". An org with no
	 * metrics gives an empty object.
	 */
	public static JSONObject getServiceMetrics(long org) throws Exception {
		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		String orgAsString = String.valueOf(org);
		JSONObject serviceMetricsJson = new JSONObject();
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (metricName instanceof ExtendedMetricsName) {
				if (MetricFilter.matches(MessageMetrics.Type.PRODUCER, metricName)) {
					ExtendedMetricsName extendedMetricName = (ExtendedMetricsName) metricName;
					if (extendedMetricName.getOrgId() != org) {
						continue;
					}
					String serviceName = CommonMMOrServerConf.confObj.getServiceNameTypeNameForID(orgAsString,
							extendedMetricName.getServiceId());
					JSONObject typeJson;
					if (serviceMetricsJson.has(serviceName)) {
						typeJson = serviceMetricsJson.getJSONObject(serviceName);
					} else {
						typeJson = new JSONObject();
						typeJson.put("id", extendedMetricName.getServiceId());
						serviceMetricsJson.put(serviceName, typeJson);
					}
					JSONObject unitJson;
					if (typeJson.has(metricName.getUnit().name())) {
						unitJson = typeJson.getJSONObject(metricName.getUnit().name());
					} else {
						unitJson = new JSONObject();
						typeJson.put(metricName.getUnit().name(), unitJson);
					}
					populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
							metricName.getUnit().isBytes());
				}
			}
		}
		return serviceMetricsJson;
	}

	/**
	 * Groups PRODUCER metrics that match both the org and the service id by log type name. Unlike
	 * the org and service views, no "id" field is added.
	 */
	public static JSONObject getLogTypeMetrics(long org, long serviceID) throws Exception {
		String orgAsString = String.valueOf(org);
		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		JSONObject logTypeMetricsJson = new JSONObject();
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (metricName instanceof ExtendedMetricsName) {
				if (MetricFilter.matches(MessageMetrics.Type.PRODUCER, metricName)) {
					ExtendedMetricsName extendedMetricName = (ExtendedMetricsName) metricName;
					if ((extendedMetricName.getOrgId() != org) || (extendedMetricName.getServiceId() != serviceID)) {
						continue;
					}
					String logTypeName = CommonMMOrServerConf.confObj.getLogTypeNameForID(orgAsString,
							extendedMetricName.getLogTypeId());
					JSONObject typeJson;
					if (logTypeMetricsJson.has(logTypeName)) {
						typeJson = logTypeMetricsJson.getJSONObject(logTypeName);
					} else {
						typeJson = new JSONObject();
						logTypeMetricsJson.put(logTypeName, typeJson);
					}
					JSONObject unitJson;
					if (typeJson.has(metricName.getUnit().name())) {
						unitJson = typeJson.getJSONObject(metricName.getUnit().name());
					} else {
						unitJson = new JSONObject();
						typeJson.put(metricName.getUnit().name(), unitJson);
					}
					populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
							metricName.getUnit().isBytes());
				}
			}
		}
		return logTypeMetricsJson;
	}

	/**
	 * Groups metrics of the given type and topic for one dcId under a "topic-partition" key. For
	 * example, topic logs and partition 3 give "logs-3". Each matching metric is logged at INFO
	 * before the dcId check, including those that are then skipped.
	 */
	public static JSONObject getKafkaMetrics(long dcId, MessageMetrics.Type type, String topic) {
		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		JSONObject logTypeMetricsJson = new JSONObject();
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (metricName instanceof ExtendedMetricsName) {
				if (MetricFilter.matches(type, topic, -1, metricName)) {
					ExtendedMetricsName extendedMetricName = (ExtendedMetricsName) metricName;
					LOGGER.log(java.util.logging.Level.INFO, "Metrics : {0}", extendedMetricName);
					if (extendedMetricName.getDcId() != dcId) {
						continue;
					}
					String partition = extendedMetricName.getTopic()+"-"+extendedMetricName.getPartitionId();
					JSONObject typeJson;
					if (logTypeMetricsJson.has(partition)) {
						typeJson = logTypeMetricsJson.getJSONObject(partition);
					} else {
						typeJson = new JSONObject();
						logTypeMetricsJson.put(partition, typeJson);
					}
					JSONObject unitJson;
					if (typeJson.has(metricName.getUnit().name())) {
						unitJson = typeJson.getJSONObject(metricName.getUnit().name());
					} else {
						unitJson = new JSONObject();
						typeJson.put(metricName.getUnit().name(), unitJson);
					}
					populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
							metricName.getUnit().isBytes());
				}
			}
		}
		return logTypeMetricsJson;
	}

	/**
	 * Sums all PRODUCERDELAY metrics per unit. The ExtendedMetricsName check used by the other
	 * views is not applied here.
	 */
	public static JSONObject getKafkaProducerDelayMetrics() {
		ConcurrentMap<MetricName, Metric> metrics = MessageMetrics.getMetrics();
		Iterator<MetricName> metricNames = metrics.keySet().iterator();
		JSONObject returnJson = new JSONObject();
		while (metricNames.hasNext()) {
			MetricName metricName = metricNames.next();
			if (MetricFilter.matches(MessageMetrics.Type.PRODUCERDELAY, metricName)) {
				JSONObject unitJson;
				if (returnJson.has(metricName.getUnit().name())) {
					unitJson = returnJson.getJSONObject(metricName.getUnit().name());
				} else {
					unitJson = new JSONObject();
					returnJson.put(metricName.getUnit().name(), unitJson);
				}
				populateMeterJsonObject(unitJson, metrics.get(metricName), metricName.getUnit().isCount(),
						metricName.getUnit().isBytes());
			}
		}
		return returnJson;
	}

	/**
	 * Collects the map entries whose unit is exactly toBeFiltered and whose name is an
	 * ExtendedMetricsName, so getTopOrgForlimit can read an org id from each. The sort casts each
	 * value to Meter, so these entries must hold Meter instances.
	 */
	private static ArrayList<Map.Entry<MetricName, Metric>> getUnsortedArray(
			final Set<Map.Entry<MetricName, Metric>> metricsSet, MetricUnitsAndTypes.Unit toBeFiltered) {
		Iterator<Map.Entry<MetricName, Metric>> metricIterator = metricsSet.iterator();
		ArrayList<Map.Entry<MetricName, Metric>> filteredArray = new ArrayList<>();
		while (metricIterator.hasNext()) {
			Map.Entry<MetricName, Metric> entry = metricIterator.next();
			if (entry.getKey().getUnit() == toBeFiltered) {
				if (entry.getKey() instanceof ExtendedMetricsName) {
					filteredArray.add(entry);
				}
			}
		}
		return filteredArray;
	}

	/**
	 * In-place quicksort into descending order on the chosen figure. The pivot is the middle
	 * element. Entries above the pivot are kept to the left and entries below it to the right,
	 * then both sides are sorted recursively. Example with one-minute rates [2, 9, 5]: the pivot
	 * is 9, index 0 and index 1 are swapped to give [9, 2, 5], and then the range 1..2 is sorted
	 * to give [9, 5, 2].
	 */
	private static ArrayList<Map.Entry<MetricName, Metric>> sort(int startIndex, int endIndex,
			ArrayList<Map.Entry<MetricName, Metric>> metricsObject, MetricUnitsAndTypes.MeterTime timing) {

		int minIndex = startIndex;
		int maxIndex = endIndex;
		Map.Entry<MetricName, Metric> midIndexValue = metricsObject.get(startIndex + (endIndex - startIndex) / 2);
		while (minIndex < maxIndex) {
			// ONE, FIVE and FIFTEEN compare the matching moving rate. Any other MeterTime,
			// including the ALL default, falls to the count comparison.
			switch (timing) {
			case ONE:
				while (((Meter) metricsObject.get(maxIndex).getValue()).getOneMinuteRate() < ((Meter) midIndexValue
						.getValue()).getOneMinuteRate()) {
					maxIndex--;
				}
				while (((Meter) metricsObject.get(minIndex).getValue()).getOneMinuteRate() > ((Meter) midIndexValue
						.getValue()).getOneMinuteRate()) {
					minIndex++;
				}

				break;

			case FIVE:
				while (((Meter) metricsObject.get(maxIndex).getValue()).getFiveMinuteRate() < ((Meter) midIndexValue
						.getValue()).getFiveMinuteRate()) {
					maxIndex--;
				}
				while (((Meter) metricsObject.get(minIndex).getValue()).getFiveMinuteRate() > ((Meter) midIndexValue
						.getValue()).getFiveMinuteRate()) {
					minIndex++;
				}

				break;
			case FIFTEEN:
				while (((Meter) metricsObject.get(maxIndex).getValue()).getFifteenMinuteRate() < ((Meter) midIndexValue
						.getValue()).getFifteenMinuteRate()) {
					maxIndex--;
				}
				while (((Meter) metricsObject.get(minIndex).getValue()).getFifteenMinuteRate() > ((Meter) midIndexValue
						.getValue()).getFifteenMinuteRate()) {
					minIndex++;
				}
				break;
			default:
				while (((Meter) metricsObject.get(maxIndex).getValue()).getCount() < ((Meter) midIndexValue.getValue())
						.getCount()) {
					maxIndex--;
				}
				while (((Meter) metricsObject.get(minIndex).getValue()).getCount() > ((Meter) midIndexValue.getValue())
						.getCount()) {
					minIndex++;
				}
				break;
			}
			// Exchange Values
			if (minIndex <= maxIndex) {
				exchangeIndex(minIndex, maxIndex, metricsObject);
				minIndex++;
				maxIndex--;
			}

			// Recursively sort Left of the Array and Right of the Array
			if (startIndex < maxIndex) {
				sort(startIndex, maxIndex, metricsObject, timing);
			}

			if (minIndex < endIndex) {
				sort(minIndex, endIndex, metricsObject, timing);
			}

		}
		return metricsObject;
	}

	private static void exchangeIndex(int index1, int index2, ArrayList<Map.Entry<MetricName, Metric>> array) {
		Map.Entry<MetricName, Metric> temp = array.get(index1);
		array.set(index1, array.get(index2));
		array.set(index2, temp);
	}

	/**
	 * Walks the sorted entries from the top and collects distinct org ids until limit ids are
	 * found or the entries run out. Example: orgs 7, 7, 3, 9 with limit 2 give [7, 3]. An org with
	 * several high entries takes only one slot.
	 */
	private static ArrayList<Long> getTopOrgForlimit(ArrayList<Map.Entry<MetricName, Metric>> metricsObject,
			int limit) {
		ArrayList<Long> returnLongArray = new ArrayList<Long>();
		for (int i = 0; i < metricsObject.size() && !(returnLongArray.size() == limit); i++) {
			long orgID = ((ExtendedMetricsName) metricsObject.get(i).getKey()).getOrgId();
			if (!returnLongArray.contains(orgID)) {
				returnLongArray.add(orgID);
			}
		}
		return returnLongArray;
	}

	/**
	 * Entry point for the UI. The ORG view defaults to sorting on COUNT over the ALL time window.
	 * COMMON and SOURCETYPE both fall to the default branch and return getCommonMetrics. Any
	 * exception, including an unknown unit or time name passed to valueOf, or a null appid or
	 * serviceID being unboxed, is logged and turned into an empty JSONObject.
	 */
	public static JSONObject getOrgOrServiceOrLogTypeMetrics(CombinationsOFLevelUI level, String sortByUnit,
			String sortByTime, int limit, Long appid, Long serviceID) {
		try {
			switch (level) {
			case ORG:
				MetricUnitsAndTypes.Unit sortUnit = null;
				MetricUnitsAndTypes.MeterTime time = null;
				if (sortByUnit != null) {
					sortUnit = MetricUnitsAndTypes.Unit.valueOf(sortByUnit);
				} else {
					sortUnit = MetricUnitsAndTypes.Unit.COUNT;
				}
				if (sortByTime != null) {
					time = MetricUnitsAndTypes.MeterTime.valueOf(sortByTime);
				} else {
					time = MetricUnitsAndTypes.MeterTime.ALL;
				}
				return getOrgMetrics(sortUnit, limit, time);
			case ORGSERVICE:
				return getServiceMetrics(appid);
			case ORGSERVICELOGTYPE:
				return getLogTypeMetrics(appid, serviceID);
			default:
				return getCommonMetrics();
			}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception while collecting metrics", e);
			return new JSONObject();
		}
	}
}
