/*
 * Records message traffic for the agent in meters and timers kept in one shared cache keyed by
 * MetricName. The public markMeter calls split each event into a SIZE and a COUNT metric. They
 * choose PRODUCER or CONSUMER with an ExtendedMetricsName for per-topic data, or a plain
 * MetricName for INCOMING totals, while the delay methods feed Timers. Every path looks the metric
 * up first and, on a miss, goes through the synchronized populateAndGetMetricObj, which creates a
 * Timer for the DELAY unit and a LogMeter otherwise. getMetrics exposes the cache to readers.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.metrics.LogMeter;
import com.zoho.logs.common.metrics.MetricUnitsAndTypes;
import com.zoho.logs.logclient.util.LogSource;
import com.zoho.logs.shaded.com.codahale.metrics.Metric;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public	 class MessageMetrics	{

    public static enum Type{
        INCOMING,
        PRODUCER,
        CONSUMER,
        CONSUMERDELAY,
        PRODUCERDELAY,;
    }

    /**
     * Entries expire 15 minutes after they were put, whatever the reads; marking changes the
     * cached object without putting it again, so after expiry the next mark starts a fresh metric
     * from zero.
     */
    private static Cache<MetricName, Metric> metricsCache = CacheFactory.newCache(new CacheName(MessageMetrics.class, "MetricsCache")).expireAfterWrite(15, TimeUnit.MINUTES).build();

    public static void markMeter(boolean isProducer, int count, long size, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId)	{
        markMeter(isProducer, count, size, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, -1);
    }

    public static void markMeter(boolean isProducer, int count, long size, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId, int consumerTypeInt)	{
        // Example: a producer batch with count 10 and size 2048 marks PRODUCER/SIZE by 2048 and
        // PRODUCER/COUNT by 10 under the same partition key.
        if(isProducer)	{
            markMeter(Type.PRODUCER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.SIZE, size, consumerTypeInt);
            markMeter(Type.PRODUCER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.COUNT, count, consumerTypeInt);
        } else {
            markMeter(Type.CONSUMER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.SIZE, size, consumerTypeInt);
            markMeter(Type.CONSUMER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.COUNT, count, consumerTypeInt);
        }
    }



    public static void markMeter(int count, long size, int sourceType) {
        markMeter(new MetricName(Type.INCOMING, sourceType, MetricUnitsAndTypes.Unit.SIZE), size);
        markMeter(new MetricName(Type.INCOMING, sourceType, MetricUnitsAndTypes.Unit.COUNT), count);
    }

    /**
     * The DELAY unit makes populateAndGetMetricObj create a Timer, so the cast below holds; the
     * delay is recorded as nanoseconds.
     */
    public static void markProducerDelay(long delay) {
        MetricName metricName = new MetricName(Type.PRODUCERDELAY, LogSource.ALL_SOURCE.getNumber(), MetricUnitsAndTypes.Unit.DELAY);
        Metric metricObj = (Metric) metricsCache.getIfPresent(metricName);
        if(metricObj == null) {
            metricObj = populateAndGetMetricObj(metricName);
        }
        ((Timer) metricObj).update(delay, TimeUnit.NANOSECONDS);
    }

    public static void markConsumerDelay(long delay, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId) {
        ExtendedMetricsName metricName = new ExtendedMetricsName(Type.CONSUMERDELAY, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.DELAY);
        Metric metricObj = (Metric) metricsCache.getIfPresent(metricName);
        if(metricObj == null) {
            metricObj = populateAndGetMetricObj(metricName);
        }
        ((Timer) metricObj).update(delay, TimeUnit.NANOSECONDS);
    }

    private static void markMeter(Type type, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId, MetricUnitsAndTypes.Unit unit, long value, int consumerTypeInt)	{
        // A zero value returns before any lookup, so no metric is created for it; with size 0 and
        // count 5, only the COUNT meter is marked.
        if(value == 0) {
            return;
        }
        markMeter(new ExtendedMetricsName(type, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, unit, consumerTypeInt), value);
    }

    private static void markMeter(MetricName metricName, long size)	{
        Metric metricObj = (Metric) metricsCache.getIfPresent(metricName);
        if(metricObj == null) {
            metricObj = populateAndGetMetricObj(metricName);
        }
        ((LogMeter) metricObj).mark(size);
    }



    private synchronized static Metric populateAndGetMetricObj(MetricName metricName) {
        // Checked again under the class lock because another thread may have created the metric
        // between the caller's miss and entering here; without it two metrics could be made and
        // marks on the replaced one lost.
        Metric metricObj = (Metric) metricsCache.getIfPresent(metricName);
        if(metricObj == null) {
            switch(metricName.getUnit()) {
                case DELAY:
                    metricObj = new Timer();
                    break;
                default:
                    metricObj = new LogMeter();
            }
            metricsCache.put(metricName, metricObj);
        }
        return metricObj;
    }


    /**
     * Returns the cache's live map view, so readers see entries appear, change and expire.
     */
    public static ConcurrentMap<MetricName, Metric> getMetrics()	{
        return metricsCache.asMap();
    }
}
