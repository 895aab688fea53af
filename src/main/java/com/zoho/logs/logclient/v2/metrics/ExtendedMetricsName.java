/*
 * Extends the base metric key with dcId, orgId, serviceId, logTypeId, topic and partitionId, so
 * MessageMetrics keeps a separate meter or timer for each such combination. Equality and hashing
 * cover both the inherited fields and these extra ones.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.metrics.MetricUnitsAndTypes;
import com.zoho.logs.common.util.HashUtil;

public class ExtendedMetricsName extends MetricName{

    private long dcId;
    private long orgId;
    private long serviceId;
    private long logTypeId;
    private int partitionId;
    private String topic;
    public ExtendedMetricsName(MessageMetrics.Type metricsType, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId, MetricUnitsAndTypes.Unit unit) {
        // Without a consumer type the value -1 is used, the same default as MetricName.
        this(metricsType, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, unit, -1);
    }

    public ExtendedMetricsName(MessageMetrics.Type metricsType, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId, MetricUnitsAndTypes.Unit unit, int consumerTypeInt) {
        super(metricsType, sourceType, unit, consumerTypeInt);
        this.orgId = orgId;
        this.serviceId = serviceId;
        this.logTypeId = logTypeId;
        this.partitionId = partitionId;
        this.topic = topic;
        this.dcId = dcId;
    }

    @Override
    public int hash()	{
        // consumerTypeInt is not hashed, though super.equal compares it; names differing only in
        // it share a hash, which still keeps equal names hashing equal.
        return HashUtil.hash(getMetricsType().name(), dcId, orgId, serviceId, logTypeId, getSource(), topic, partitionId, getUnit().name());
    }

    @Override
    public boolean equal(Object obj)	{
        // The other object must be an ExtendedMetricsName and match on the base fields through
        // super.equal before the extra ids and topic are compared.
        if((obj instanceof ExtendedMetricsName) && super.equal(obj)) {
            ExtendedMetricsName o = (ExtendedMetricsName) obj;
            return dcId == o.dcId && orgId == o.orgId && serviceId == o.serviceId && logTypeId == o.logTypeId  && topic.equals(o.topic) && partitionId == o.partitionId;
        } else	{
            return false;
        }
    }

    public long getOrgId() {
        return orgId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public long getLogTypeId() {
        return logTypeId;
    }

    public String getTopic() {
        return topic;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public long getDcId() {
        return dcId;
    }

    /**
     * Leaves out the source type and unit, so the SIZE and COUNT names of one partition print the
     * same.
     */
    public String toString(){
        return "[" +
                "orgId:" + orgId +
                ", serviceId:" + serviceId +
                ", logTypeId:" + logTypeId +
                ", partitionId:" + partitionId +
                ", topic:" + topic +
                ", dcId:" + dcId +
                ", MetricsType:"+ getMetricsType() +
                ", consumerTypeInt:"+ getConsumerTypeInt() +
                "]";
    }
}
