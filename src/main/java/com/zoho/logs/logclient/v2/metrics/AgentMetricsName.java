/*
 * Immutable key for metrics identified only by logtype and a millisecond time value, with no
 * metric name. Its equal and hash overrides both use these two fields.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

/**
 * Agent Metrics Name
 * 
 */
public class AgentMetricsName extends KeyBase
{
	private final String	logtype;
	private final long			timeInHourMillis;

	public AgentMetricsName(String logtype, long timeInHourMillis)
	{
		this.logtype = logtype;
		this.timeInHourMillis = timeInHourMillis;
	}

	@Override
	public boolean equal(Object obj)
	{
		if (obj instanceof AgentMetricsName)
		{
			AgentMetricsName o = (AgentMetricsName) obj;
			// Both fields must match, with the time compared as an exact long.
			return o.logtype.equals(getLogtype()) && timeInHourMillis == o.getTimeInHourMillis();
		}
		return false;
	}

	/**
	 * @return the logtype
	 */
	public String getLogtype()
	{
		return logtype;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimeInHourMillis()
	{
		return timeInHourMillis;
	}

	@Override
	public int hash()
	{
		return HashUtil.hash(logtype, timeInHourMillis);
	}

	@Override
	public String toString()
	{
		// For example, logtype app and time 7200000 give {"logtype":"app",
		// "timeInHourMillis":7200000}.
		return "{\"logtype\":\"" + logtype + "\", " + "\"timeInHourMillis\":" + timeInHourMillis + "}";
	}
}
