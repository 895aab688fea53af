/*
 * Builds metric identities from a group, type, name and optional tags, and hands them to LogAPI to
 * fetch or create meters, counters and timers, or to register a gauge. Each public method turns
 * the parts into a flat string map through the private getMetricsName and passes that map to the
 * matching LogAPI call. The four-argument getters pass true for the auto-remove flag. Any
 * exception on the way is swallowed, so the getters then return null and gauge registration does
 * nothing.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class AgentMetricsRegistry	{

    private static final Logger LOGGER = Logger.getLogger(AgentMetricsRegistry.class.getName());

    public static Meter getOrAddMeter(String group, String type, String name, Map<String, ?> tags) {
        return getOrAddMeter(group, type, name, tags, true);
    }

    public static Meter getOrAddMeter(String group, String type, String name, Map<String, ?> tags, boolean isAutoRemoveOnNoCounts) {
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            // The isAutoRemoveOnNoCounts flag reaches LogAPI unchanged, and a failure here or in
            // building the name yields null, so callers must check the result before marking it.
            Meter meter = LogAPI.metricMeter(metricName,0, isAutoRemoveOnNoCounts);
            return meter;
        } catch(Exception e) {
            return null;
        }
    }

    public static Counter getOrAddCounter(String group, String type, String name, Map<String, ?> tags)	{
        return getOrAddCounter(group, type, name, tags, true);
    }

    public static Counter getOrAddCounter(String group, String type, String name, Map<String, ?> tags, boolean isAutoRemoveOnNoCounts)	{
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            Counter counter = LogAPI.metricCount(metricName, 0, isAutoRemoveOnNoCounts);
            return counter;
        } catch(Exception e) {
            return null;
        }
    }

    public static Timer getOrAddTimer(String group, String type, String name, Map<String, ?> tags) {
        return getOrAddTimer(group, type, name, tags, true);
    }

    public static Timer getOrAddTimer(String group, String type, String name, Map<String, ?> tags, boolean isAutoRemoveOnNoCounts) {
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            Timer timer = LogAPI.metricTimer(metricName, isAutoRemoveOnNoCounts);
            return timer;
        } catch(Exception e) {
            return null;
        }
    }

    public static void registerOrReRegister(String group, String type, String name, Map<String, ?> tags, Gauge<Long> gauge)	{
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            LogAPI.metricGauge(metricName, gauge);
        } catch(Exception e) {

        }
    }

    /**
     * Group, type and name go in first and tags after, so a tag keyed "group", "type" or "name"
     * replaces that entry. Each tag value is stored as its toString, so a null tag value throws
     * here and the public callers turn that into null. A null or empty tag map adds nothing.
     */
    private static Map<String, String> getMetricsName(String group, String type, String name, Map<String, ?> tags) {
        // The raw map holds the String parts and the tag toString results, and it is returned as
        // Map<String, String>.
        Map metricMap = new HashMap();
        metricMap.put("group", group);
        metricMap.put("type", type);
        metricMap.put("name", name);
        if(tags != null && tags.size() != 0) tags.forEach((k,v) -> metricMap.put(k, v.toString()));
        return metricMap;
    }


    /**
     * Serialises a name map to a JSON object string with the shared Jackson mapper; unlike the
     * private overload it lets JsonProcessingException reach the caller.
     */
    public static String getMetricsName(Map<String, String> keyVsValue) throws JsonProcessingException {
        return JacksonLibrary.MAPPER.writeValueAsString(keyVsValue);
    }
}
