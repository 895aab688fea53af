/*
 * Loads an agent Kafka conf with datacenter_id 1 and checks the datacenter id, the log type id of
 * "app" and the service id of "svc" for org "101".
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AgentKafkaConfTest {

	@Test
	void configWithSmallDatacenterIdLoadsLogTypesAndServices() throws Exception {
		ServiceConfigurations.setMyOrgID("101");
		AgentKafkaConf conf = new AgentKafkaConf();
		conf.loadKafkaAgentConf(new JSONObject("{\"commonConf\":{\"brokerList\":[\"127.0.0.1\"],\"datacenter_id\":1},"
				+ "\"logTypes\":{\"app\":2},\"svc\":{\"ORG_ID\":\"101\",\"SERVICE_ID\":11}}"));
		assertEquals(1, conf.getDcId());
		assertEquals(2, conf.getLogTypeID("101", "app"));
		assertEquals(11, conf.getServiceID("101", "svc"));
	}
}
