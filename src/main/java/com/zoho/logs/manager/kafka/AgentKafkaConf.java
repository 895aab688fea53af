/*
 * Agent-side Kafka configuration. loadKafkaAgentConf reads the configuration JSON, stores the
 * broker list, datacenter id and producer settings through CommonConf, and fills inherited
 * org-keyed tables that map log type names and service names to ids and service ids back to names.
 * The lookup methods read those tables and return -1 or null until they are loaded.
 * getTopicPartition gets topic and partition JSON from the console in multi-master mode, or
 * otherwise from the stored per-service configuration, and getTopicPartion turns it into
 * round-robin lists. Producer start and reload both depend on isKafkaProducerStartNeeded.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.logclient.kafka.OrgServiceID;
import com.zoho.logs.logclient.v2.AgentHTTPClient;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentKafkaConf extends CommonMMOrServerConf {
	
	private static final Logger LOGGER = Logger.getLogger(AgentKafkaConf.class.getName());
	private static final String TOPIC_PARTITION_DETAILS = "/getMyPartition.zl";

	@SuppressWarnings("unchecked")
	@Override
	public long getServiceID(String org, String serviceName) {
		// Returns -1 when the table is not loaded yet, when the name is null, or when no id exists
		// for that org and name pair.
		if (serviceNameAndServiceId == null || serviceName == null) {
			return -1;
		}
		Long serviceID = serviceNameAndServiceId.get(org, serviceName);
		if (serviceID == null) {
			return -1;
		}
		return serviceID.longValue();
	}
	
	@Override
	public long getLogTypeID(String org, String logTypeName) {
		// A null or empty name falls back to "others", so an unnamed log type resolves to the id
		// loaded for "others" under that org, or to -1.
		if (StringUtil.isEmptyOrNull(logTypeName)) {
			logTypeName = "others";
		}
		if(logtypeNameAndLogtypeId == null) {
			return -1;
		}
		Long logTypeID = logtypeNameAndLogtypeId.get(org, logTypeName);
		if(logTypeID == null) {
			return -1;
		}
		return logTypeID.longValue();
	}
	
	@Override
	public String getServiceNameForID(String org, long serviceID) throws Exception {
	    // When the reverse table is missing, a load from file is started, but this call still
	    // throws SERVICE_INFO_NOT_LOADED even if that load succeeds.
	    if(serviceIdAndServiceName == null) {
	        ServiceConfigurations.loadFromFile();
	        throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SERVICE_INFO_NOT_LOADED, "service id not yet loaded");
	    }
		return serviceIdAndServiceName.get(org, serviceID);
	}

	@Override
	public String getServiceNameTypeNameForID(String org, long serviceID) throws Exception {
		return getServiceNameForID(org, serviceID);
	}

	@Override
	public String getLogTypeNameForID(String org, long logTypeID) {
		if (logtypeNameAndLogtypeId == null) {
			return null;
		}
		// Linear scan of the org's row that compares the unboxed Long numerically; the first match
		// in iteration order wins, and an org with no row yields null.
		for (Map.Entry<String, Long> logType : logtypeNameAndLogtypeId.row(org).entrySet()) {
			if (logType.getValue() == logTypeID) {
				return logType.getKey();
			}
		}
		return null;
	}
	
	@Override
	public Tuple<String,List<String>> getBrokerDetails(){
		return kafkaDetails;
	}

	@Override
	public ServiceTopicAndPartitions getTopicPartition(String projectID,Long serviceID) throws Exception {
		JSONObject topicPartitonDetails;
		// Multi-master mode asks the console for this project and service, while the agent path
		// reads the already loaded configuration JSON.
		if(ServerIdentifier.isMultiMaster()) {
			topicPartitonDetails = getFromConsole(TOPIC_PARTITION_DETAILS+"?appid="+projectID+"&serviceId="+serviceID);
		}
		else {
			topicPartitonDetails = getTopicPartitionAgent(projectID, serviceID);
		}
		return getTopicPartion(topicPartitonDetails);
	}

	private JSONObject getTopicPartitionAgent(String projectID, Long serviceID) {
		// Resolves the service name from the project and service id, then reads that service's
		// "topicPartition" object from ServiceConfigurations.configurationsJson.
		return ServiceConfigurations.configurationsJson.getJSONObject(serviceIdAndServiceName.get(projectID,serviceID)).getJSONObject("topicPartition");
	}
	
	/**
	 * Expects {"topic":"t","partition":3} plus an optional "logTypeSpecificOverride" map. For
	 * example, {"12":[{"topic":"a","partition":0},{"topic":"a","partition":1}]} gives log type 12
	 * a rotation over a-0 and a-1, while every other log type uses t-3. Override keys must parse
	 * as long.
	 */
	public ServiceTopicAndPartitions getTopicPartion(JSONObject topicPartitonDetails) {
		String topic = topicPartitonDetails.getString("topic");
		int partition = topicPartitonDetails.getInt("partition");
		TopicPartition serviceTopicAndPartition = new TopicPartition(topic, partition);
		RoundRobinList<TopicPartition> rrList = new RoundRobinList<>(serviceTopicAndPartition);
		Map<Long,RoundRobinList<TopicPartition>> logtypeTopicAndPartitions = new HashMap<>();
		if(topicPartitonDetails.has("logTypeSpecificOverride")) {
			JSONObject logtypeSpecificOVerride = topicPartitonDetails.getJSONObject("logTypeSpecificOverride");
			Iterator<String> logtypes = logtypeSpecificOVerride.keys();
			while(logtypes.hasNext()) {
				String logtype = logtypes.next();
				JSONArray topicPartitions = logtypeSpecificOVerride.getJSONArray(logtype);
				List<TopicPartition> topicPartitionList = new ArrayList<>();
				for(int i=0;i<topicPartitions.length();i++) {
					String logTypeTopic = topicPartitions.getJSONObject(i).getString("topic");
					int logTypepartition = topicPartitions.getJSONObject(i).getInt("partition");
					TopicPartition logTypeTopicParttion = new TopicPartition(logTypeTopic, logTypepartition);
					topicPartitionList.add(logTypeTopicParttion);
				}
				RoundRobinList<TopicPartition> topicAndPartitions = new RoundRobinList<>(topicPartitionList);
				logtypeTopicAndPartitions.put(Long.parseLong(logtype), topicAndPartitions);
			}
		}
		ServiceTopicAndPartitions serviceTopicAndPartitions = new ServiceTopicAndPartitions(rrList, logtypeTopicAndPartitions);
		return serviceTopicAndPartitions;
	}
	
	/**
	 * Returns null when no console URL is configured; otherwise it appends the API path and query
	 * to the URL and casts the fetched result to a JSONObject.
	 */
	private static JSONObject getFromConsole(String apiWithParams) throws Exception {
		String consoleUrl = ServiceConfigurations.getConsoleUrl();
		if(StringUtil.isEmptyOrNull(consoleUrl)) {
			return null;
		}
		return (JSONObject) ServiceConfigurations.getConfigurationsFromUrl(consoleUrl+apiWithParams, false);
	}

	@Override
	public MessageReceiver getMessageReceiver(String uniqueKey) {
		return new LogMessageKafkaHandler(uniqueKey);
	}

	
	@Override
	public int getKafkaProducerMaxSizePerBatch() {
		// These producer getters delegate to CommonConf, which returns fixed defaults until the
		// common configuration JSON has been set.
		return CommonConf.getKafkaProducerMaxSizePerBatch();
	}
	
	@Override
	public int getKafkaProducerMaxRequestSize() {
		return CommonConf.getKafkaProducerMaxRequestSize();
	}
	@Override
	public String getKafkaProducerCompressionType() {
		return CommonConf.getKafkaProducerCompressionType();
	}
	@Override
	public int getKafkaProducerCompressionLevel() {
		return CommonConf.getKafkaProducerCompressionLevel();
	}
	@Override
	public int getKafkaProducerNumMsgPerBatch() {
		return CommonConf.getKafkaProducerNumMsgPerBatch();
	}

	@Override
	public boolean isKafkaProducerStartNeeded() {
		try {
			// A start is needed unless the Kafka config is available and version is 2, in which
			// case "producer_enabled" decides; any exception, such as a missing key, also yields
			// true.
			if (!isKafkaConfigAvailable() || version != 2) {
				return true;
			}
			return CommonConf.getCommonConf().getBoolean("producer_enabled");
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public boolean isKafkaConfigAvailable() {
		try {
			return KafkaConfUtil.isKafkaConfigAvailable();
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public void loadKafkaAgentConf(JSONObject configurationJson) throws Exception {
		// version is set to 2 even when "commonConf" is absent. Both "commonConf" and "logTypes"
		// are removed before the service loop so that their keys are not read as service names.
		version = 2;
		JSONObject kafkaConfJson = (JSONObject) configurationJson.remove("commonConf");
		if(kafkaConfJson == null) {
			return;
		}
		JSONArray brokers = kafkaConfJson.getJSONArray("brokerList");
		List<String> brokersList = new ArrayList<>();
		for(int i=0;i<brokers.length();i++) {
			brokersList.add(brokers.getString(i));
		}
		loadKafkaDetails(brokersList);
		// Any numeric value is accepted and widened to long.
		Object dcIdValue = kafkaConfJson.remove("datacenter_id");
		// A missing datacenter_id leaves dcId null.
		dcId = dcIdValue == null ? null : ((Number) dcIdValue).longValue();
		CommonConf.setCommonConfJson(kafkaConfJson);
		JSONObject logTypesJson = (JSONObject) configurationJson.remove("logTypes");
		// Every log type is stored under the agent's own org id. The tables are reused across
		// loads and never cleared, so cells from an earlier load remain unless the same key
		// overwrites them.
		Iterator<String> logTypesKeys = logTypesJson.keys();
		while(logTypesKeys.hasNext()) {
			if(logtypeNameAndLogtypeId == null) {
				logtypeNameAndLogtypeId = HashBasedTable.create();
			}
			String logType = logTypesKeys.next();
			logtypeNameAndLogtypeId.put(ServiceConfigurations.getMyOrgID(),logType, logTypesJson.getLong(logType));
		}
		Iterator<String> services = configurationJson.keys();
		while(services.hasNext()) {
			String service = services.next();
			if(serviceNameAndServiceId == null) {
				serviceNameAndServiceId = HashBasedTable.create();
			}
			if(serviceIdAndServiceName == null) {
			    serviceIdAndServiceName = HashBasedTable.create();
			}
			// Each remaining entry must carry ORG_ID and SERVICE_ID. Both tables are filled
			// together so that name-to-id and id-to-name lookups agree.
			JSONObject serviceJson = configurationJson.getJSONObject(service);
			String org = serviceJson.getString("ORG_ID");
			serviceNameAndServiceId.put(org, service, serviceJson.getLong("SERVICE_ID"));
			serviceIdAndServiceName.put(org,serviceJson.getLong("SERVICE_ID"), service);
		}
	}

	@Override
	public void loadConf(JSONObject configurationsJson) throws Exception {}

	@Override
	public void reloadTopicPartitions() {
		if (isKafkaProducerStartNeeded()) {
			KafkaProducerController.reloadTopicPartitons();
		}
	}

	@Override
	public void reloadProducer() throws Exception {
			if(isKafkaProducerStartNeeded()) {
				KafkaProducerController.reloadProducer();
			}
	}

	@Override
	public String getOrgName(long orgID) {
		String orgName;
		// The shared map is read under its own monitor, and an unknown id falls back to its
		// decimal string, so 42 becomes "42".
		synchronized (ORG_ID_VS_ORG_NAME) {
			orgName = ORG_ID_VS_ORG_NAME.get(orgID);
		}
		if (orgName == null) {
			return Long.toString(orgID);
		}
		return orgName;
	}
	@Override
	public Long getOrgID(String orgName) {
		synchronized (ORG_ID_VS_ORG_NAME) {
			return ORG_ID_VS_ORG_NAME.inverse().get(orgName);
		}
	}

	@Override
	public long getDcId() {
		return dcId;
	}
	
	@Override
	public boolean isMMMetricsEnabled() {
		return isMMMetricsEnabled;
	}

	@Override
	public void setMMMetricsEnabled(boolean isMMMetricsEnabled) {
		// The flag is static, so the change is logged and seen by every instance.
		LOGGER.log(Level.INFO, "MM Metrics {0}", isMMMetricsEnabled?"Enabled":"Disabled");
		AgentKafkaConf.isMMMetricsEnabled = isMMMetricsEnabled;
	}

	/**
	 * These three org lookups always return null in the agent configuration.
	 */
	@Override
	public String getOrgIDForService(String serviceName) {
		return null;
	}
	
	@Override
	public String getValidatedOrg(String orgIDString) {
		return null;
	}
	
	@Override
	public String getZodoorOrg() {
		return null;
	}

	@Override
	protected String getKafkaProducerAck() {
		return "1";
	}

	@Override
	protected String getKafkaProducerLingerMS() {
		return "1000";
	}

	@Override
	protected int getKafkaProducerMaxSizeBatchMultiplyer() {
		return 5;
	}

	@Override
	public Map<String, Object> getAuthBrokerDetails(boolean isAuthNeeded, String shadedClassNamespace) throws Exception {
		// Without auth only a bootstrap.servers entry built from the first element of the stored
		// broker details is returned; shadedClassNamespace is not used.
		if(isAuthNeeded) {
			return authBrokerDetails;
		} else {
			return Collections.singletonMap("bootstrap.servers", kafkaDetails.t1);
		}
	}

	@Override
	public boolean isAuthBrokerEnabled() {
		return isAuthBrokerConfEnabled;
	}

	@Override
	public void checkAndRefreshParitionsIfNeeded(OrgServiceID orgservice, ServiceTopicAndPartitions serviceTopicPartition) {
	    // no implementation
	}
	
	@Override
	public HttpClientFactory getHttpClientInstance() throws Exception {
		return AgentHTTPClient.getInstance();
	}

	@Override
	public List<Long> getOrgIDList() {
		// Returns an unmodifiable list of the org ids currently held in the shared map.
		return ORG_ID_VS_ORG_NAME.keySet().stream().toList();
	}
}
