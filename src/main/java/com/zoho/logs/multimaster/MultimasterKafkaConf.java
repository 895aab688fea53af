/*
 * Rebuilds the multi-master's lookup tables from the state-file JSON on each loadConf: broker
 * list, datacenter ID and delimiter-framed ports from commonConf, then for each org its name,
 * service IDs in both directions, log-type IDs and device routes. The org tables are built in
 * locals and assigned only at the end. An org entry that throws therefore leaves the earlier org
 * tables in place, though the commonConf settings read before it are already applied.
 * getValidatedOrg and isDelimiterBasedFraming read what the last load published.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.kafka.AgentKafkaConf;
import com.zoho.logs.manager.kafka.CommonConf;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Kafka configuration of the multi-master server, loaded from its state file:
 * {"commonConf": {"brokerList": [..], "datacenter_id": n, "delimiter_based_framing_ports": [..], producer settings},
 *  "<orgID>": {"orgName": "..", "agentConf": {"<service>": {"SERVICE_ID": n, ..}}, "serviceLogType": {"logTypes": {"<logtype>": n}},
 *             "devices": {"<service>": "<device name or IP>, .."}}}.
 * The devices route the records of the formats that name no project and service (see UDPParser).
 * Topics and partitions come from the console, as for every multi-master (AgentKafkaConf.getTopicPartition).
 */
public class MultimasterKafkaConf extends AgentKafkaConf {

	private static final String COMMON_CONF = "commonConf";
	private static Set<Integer> delimiterFramedPorts = new HashSet<>();

	@Override
	public void loadConf(JSONObject conf) throws Exception {
		JSONObject commonConf = conf.optJSONObject(COMMON_CONF);
		// Without commonConf, the brokers, datacenter ID and framed ports keep the values of the
		// previous load.
		if (commonConf != null) {
			JSONArray brokers = commonConf.getJSONArray("brokerList");
			List<String> brokerList = new ArrayList<>();
			for (int i = 0; i < brokers.length(); i++) {
				brokerList.add(brokers.getString(i));
			}
			loadKafkaDetails(brokerList);
			dcId = commonConf.optLong("datacenter_id");
			JSONArray ports = commonConf.optJSONArray("delimiter_based_framing_ports");
			Set<Integer> framedPorts = new HashSet<>();
			for (int i = 0; ports != null && i < ports.length(); i++) {
				// Each entry must be a JSON number; for example [514, 1514] yields {514, 1514}.
				framedPorts.add(((Number) ports.get(i)).intValue());
			}
			// The set is replaced whole, never edited in place.
			delimiterFramedPorts = framedPorts;
			CommonConf.setCommonConfJson(commonConf);
		}
		HashBasedTable<String, String, Long> serviceIDs = HashBasedTable.create();
		HashBasedTable<String, Long, String> serviceNames = HashBasedTable.create();
		HashBasedTable<String, String, Long> logTypeIDs = HashBasedTable.create();
		Map<String, Object> devices = new HashMap<>();
		Map<Long, String> orgNames = new LinkedHashMap<>();
		{
			// Every key other than commonConf must be a numeric org ID, since Long.parseLong
			// throws on anything else.
			for (String org : conf.keySet()) {
				if (COMMON_CONF.equals(org)) {
					continue;
				}
				JSONObject orgJson = conf.getJSONObject(org);
				orgNames.put(Long.parseLong(org), orgJson.optString("orgName", org));
				JSONObject services = orgJson.optJSONObject("agentConf");
				for (String service : services == null ? new HashSet<String>() : services.keySet()) {
					// SERVICE_ID is required; getLong throws when it is missing.
					long serviceID = services.getJSONObject(service).getLong("SERVICE_ID");
					serviceIDs.put(org, service, serviceID);
					// Same entries keyed the other way, org then ID to service name.
					serviceNames.put(org, serviceID, service);
				}
				JSONObject serviceLogType = orgJson.optJSONObject("serviceLogType");
				JSONObject logTypes = serviceLogType == null ? null : serviceLogType.optJSONObject("logTypes");
				for (String logType : logTypes == null ? new HashSet<String>() : logTypes.keySet()) {
					logTypeIDs.put(org, logType, logTypes.getLong(logType));
				}
				JSONObject orgDevices = orgJson.optJSONObject("devices");
				if (orgDevices != null) {
					Map<String, Object> serviceDevices = new HashMap<>();
					for (String service : orgDevices.keySet()) {
						// Device values are copied unchanged; the result maps org to service to
						// device list.
						serviceDevices.put(service, orgDevices.get(service));
					}
					devices.put(org, serviceDevices);
				}
			}
		}
		// Cleared and refilled under the map's lock so getValidatedOrg never sees it half built;
		// forcePut lets a later org take a name that an earlier one already holds.
		synchronized (ORG_ID_VS_ORG_NAME) {
			ORG_ID_VS_ORG_NAME.clear();
			for (Map.Entry<Long, String> entry : orgNames.entrySet()) {
				ORG_ID_VS_ORG_NAME.forcePut(entry.getKey(), entry.getValue());
			}
		}
		serviceNameAndServiceId = serviceIDs;
		serviceIdAndServiceName = serviceNames;
		logtypeNameAndLogtypeId = logTypeIDs;
		setDevNameVsDestinationInfoMap(devices);
	}

	/**
	 * The org itself when its configuration is loaded, else null.
	 */
	@Override
	public String getValidatedOrg(String orgID) {
		try {
			// A non-numeric org ID yields null through the catch below, as does an ID absent from
			// the last load.
			long id = Long.parseLong(orgID);
			synchronized (ORG_ID_VS_ORG_NAME) {
				return ORG_ID_VS_ORG_NAME.containsKey(id) ? orgID : null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean isDelimiterBasedFraming(int port) {
		return delimiterFramedPorts.contains(port);
	}
}
