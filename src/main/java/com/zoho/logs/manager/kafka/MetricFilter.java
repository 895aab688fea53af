/*
 * Static predicates that select metrics by type, optionally narrowed by topic and consumer type.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.logclient.v2.metrics.ExtendedMetricsName;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.logclient.v2.metrics.MetricName;

public class MetricFilter {
    
    public static boolean matches( MessageMetrics.Type type , MetricName metricName){
        return metricName.getMetricsType().equals(type); 
    }
            
    /**
     * A null topic or a consumerTypeInt of -1 matches anything. A non-null topic requires
     * metricName to be an ExtendedMetricsName, or the cast throws ClassCastException.
     */
    public static boolean matches( MessageMetrics.Type type , String topic, int consumerTypeInt, MetricName metricName){
        boolean isMetricsTypeMatches      = metricName.getMetricsType().equals(type);
        boolean isTopicMatches       = (topic == null)        ? true : ((ExtendedMetricsName) metricName).getTopic().equals(topic);
        boolean isConsumerTypeMatches = (consumerTypeInt == -1) ? true : metricName.getConsumerTypeInt()==consumerTypeInt;
        
        return isMetricsTypeMatches && isTopicMatches && isConsumerTypeMatches;
    }
}
