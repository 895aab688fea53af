/*
 * Cache key for AgentMetrics, identifying one service, one log type and one hour-start time.
 * Equality and hashing both use all three fields. toString emits JSON object text that
 * getCurrentAgentStats parses as the base of each report entry.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

@Deprecated
public class AgentMetricsNameWrapper extends KeyBase{
	private String service;
	private String logtype;
	private long timeInHourMillis;
	
	public AgentMetricsNameWrapper(String service, String logtype, long timeInHourMillis) {
		this.service = service;
		this.logtype = logtype;
		this.timeInHourMillis = timeInHourMillis;
	}

	@Override
	public boolean equal(Object obj) {
		if(obj instanceof AgentMetricsNameWrapper) {
			AgentMetricsNameWrapper o = (AgentMetricsNameWrapper) obj;
			return this.service.equals(o.getService()) && o.logtype.equals(getLogtype()) && this.timeInHourMillis == o.getTimeInHourMillis();
		}
		return false;
	}
	
	public String getLogtype() {
		return logtype;
	}
	
	public String getService() {
		return service;
	}
	
	public long getTimeInHourMillis() {
		return timeInHourMillis;
	}
	
	@Override
	public int hash() {
		return HashUtil.hash(service, logtype, timeInHourMillis);
	}
	
	@Override
	public String toString() {
		// The field names written here become the keys of each report entry built in AgentMetrics.
		return "{\"service\":\"" + service + "\", \"logtype\":\"" + logtype + "\", \"timeInHourMillis\":" + timeInHourMillis + "}";
	}
	
}
