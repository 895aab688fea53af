package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

/**
 * Metric name wrapper for Mutable Metrics
 *
 */
public class MMMetricsNameWrapper extends KeyBase {

    /**
     * Fields are set only in the constructor, so equality and hash stay stable while the key sits
     * in the cache.
     */
    private String orgId;
    private String service;
    private String logtype;
    private int type;
    private long timeInHourMillis;

    /**
     * Constructor
     * @param orgId Organization  Id
     * @param service service
     * @param logtype log type
     * @param type type
     * @param timeInHourMillis time in hour
     */
    public MMMetricsNameWrapper(String orgId, String service, String logtype, int type, long timeInHourMillis) {
        this.orgId = orgId;
        this.service = service;
        this.logtype = logtype;
        // Callers pass the hour start, so every timestamp in one hour gives the same key.
        this.timeInHourMillis = timeInHourMillis;
        this.type = type;
    }

    /**
     * All five fields take part in both equal and hash, keeping the two consistent for cache
     * lookups.
     */
    @Override
    public boolean equal(Object obj) {
        if (obj instanceof MMMetricsNameWrapper) {
            MMMetricsNameWrapper o = (MMMetricsNameWrapper) obj;
            // A null orgId, service or logtype throws NullPointerException here.
            return orgId.equals(o.getOrgId()) && service.equals(o.getService()) && logtype.equals(o.getLogtype())
                && type == o.getType() && timeInHourMillis == o.getTimeInHourMillis();
        }
        return false;
    }

    @Override
    public String toString() {
        // Must stay a valid JSON object: getCurrentMMStats parses this text to build its output.
        return "{\"orgId\":\"" + orgId + "\", \"service\":\"" + service + "\", \"logtype\":\"" + logtype + "\", \"timeInHourMillis\":" + timeInHourMillis + ", \"type\":" + type + "}"; // No I18N
    }

    @Override
    public int hash() {
        return HashUtil.hash(orgId, service, logtype, type, timeInHourMillis);
    }

    /**
     * Get time in milliseconds
     * @return time in milliseconds
     */
    public long getTimeInHourMillis() {
        return timeInHourMillis;
    }

    /**
     * get service name
     * @return service name
     */
    public String getService() {
        return service;
    }

    /**
     * get log type
     * @return logtype
     */
    public String getLogtype() {
        return logtype;
    }

    /**
     * get organization id
     * @return organization id
     */
    public String getOrgId() {
        return orgId;
    }

    /**
     * Type
     * @return type
     */
    public int getType() {
        return type;
    }
}
