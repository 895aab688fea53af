/*
 * Key naming a metric by message type, source type, unit and consumer type. MessageMetrics uses it
 * directly for INCOMING and PRODUCERDELAY metrics, and ExtendedMetricsName adds per-topic fields.
 * The fields are set only in the constructor.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.metrics.MetricUnitsAndTypes;
import com.zoho.logs.common.string.StringJoiner;
import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class MetricName extends KeyBase {

    private MessageMetrics.Type metricsType;
    private int sourceType;
    private MetricUnitsAndTypes.Unit unit;
    private int consumerTypeInt;

    private String name = null;

    /**
     * -1 stands for no consumer type and is what the INCOMING and producer-delay names carry.
     */
    public MetricName(MessageMetrics.Type metricsType, int sourceType, MetricUnitsAndTypes.Unit unit) {
        this(metricsType, sourceType, unit, -1);
    }

    public MetricName(MessageMetrics.Type metricsType, int sourceType, MetricUnitsAndTypes.Unit unit, int consumerTypeInt) {
        this.metricsType = metricsType;
        this.sourceType = sourceType;
        this.unit = unit;
        this.consumerTypeInt = consumerTypeInt;
    }

    @Override
    public int hash()	{
        // Hashes only type, source and unit; consumerTypeInt is compared in equal too, so equal
        // names still hash the same.
        return HashUtil.hash(metricsType.name(), sourceType, unit.name());
    }

    @Override
    public boolean equal(Object obj)	{
        if(obj instanceof MetricName) {
            MetricName o = (MetricName) obj;
            return metricsType == o.metricsType && sourceType == o.sourceType && unit == o.unit && consumerTypeInt == o.consumerTypeInt;
        } else	{
            return false;
        }
    }

    public int getSource()	{
        return sourceType;
    }

    public MessageMetrics.Type getMetricsType() {
        return metricsType;
    }

    public MetricUnitsAndTypes.Unit getUnit() {
        return unit;
    }

    public int getConsumerTypeInt() {
        return consumerTypeInt;
    }

    public String toString()	{
        // Built once and kept, which holds because none of the joined fields can change after
        // construction.
        if(name == null) {
            name = StringJoiner.UNDERSCORE_JOINER.join(metricsType, sourceType, unit, consumerTypeInt);
        }
        return name;
    }
}
