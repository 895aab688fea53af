/*
 * Immutable key for a metric identified by a name, a logtype and a millisecond time value, all
 * fixed at construction. The equal and hash overrides of KeyBase compare and hash the same three
 * fields, so instances built from equal values agree on both.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

/**
 * Agent granularity metrics Name
 *
 */
public class AgentGranularMetricsName extends KeyBase
{
    private final String name;
    private final String logtype;
    private final long timeInHourMillis;

    public AgentGranularMetricsName(String name, String logtype, long timeInHourMillis)
    {
        this.name = name;
        this.logtype = logtype;
        this.timeInHourMillis = timeInHourMillis;
    }

    @Override
    public boolean equal(Object obj)
    {
        if (obj instanceof AgentGranularMetricsName)
        {
            AgentGranularMetricsName o = (AgentGranularMetricsName) obj;
            // All three fields must match; the time is compared as an exact long, not rounded to
            // any bucket here.
            return o.name.equals(getName()) && o.logtype.equals(getLogtype()) && timeInHourMillis == o.getTimeInHourMillis();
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
     * @return the name
     */
    public String getName()
    {
        return name;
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
        // Hashes exactly the fields that equal compares, keeping the two consistent.
        return HashUtil.hash(name, logtype, timeInHourMillis);
    }

    @Override
    public String toString()
    {
        // Values are concatenated unescaped; for example, name cpu, logtype app and time 3600000
        // give {"name":"cpu","logtype":"app", "timeInHourMillis":3600000}.
        return "{\"name\":\"" + name + "\",\"logtype\":\"" + logtype + "\", " + "\"timeInHourMillis\":" + timeInHourMillis + "}";
    }
}
