/*
 * Holds one process-wide JSON configuration, set through setCommonConfJson, and reads producer and
 * cache-manager settings from it. Until that setter is called, every getter returns a fixed
 * default. Once the JSON is set, the getters read their keys from it and apply no default.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.kafka.common.record.CompressionType;

public class CommonConf {
    /**
     * A null value means the configuration is unset. Setting it back to null restores the
     * defaults.
     */
    private static JSONObject commonConf = null;

    public static void setCommonConfJson(JSONObject commonConf) {
        CommonConf.commonConf = commonConf;
    }
    
    public static int getKafkaProducerMaxSizePerBatch() {
        if(commonConf == null) {
            // 1024 * 512 = 524,288.
            return (1024 * 512);
        }
        return commonConf.getInt("kafka_producer_max_size_per_batch");
    }
    
    public static int getKafkaProducerMaxRequestSize() {
        if(commonConf == null) {
            // 1024 * 1024 * 2 = 2,097,152.
            return (1024 * 1024 * 2);
        }
        return commonConf.getInt("kafka_producer_max_request_size");
    }
    
    public static String getKafkaProducerCompressionType() {
        if(commonConf == null) {
            // This is Kafka's own name for no compression, so the default string has the same form
            // as a configured value.
            return CompressionType.NONE.name;
        }
        return commonConf.getString("kafka_producer_compression_type");
    }
    
    public static int getKafkaProducerNumMsgPerBatch() {
    	if(commonConf == null) {
    		return 50;
    	}
    	return commonConf.getInt("kafka_producer_num_msg_per_batch");
    }
    
    public static boolean isCacheManagerTrackEnabled() {
    	if(commonConf == null) {
    		return true;
    	}
    	return commonConf.getBoolean("cacheManagerTrack");
    }
    
    public static boolean isCacheManagerRecordStatsEnabled() {
    	if(commonConf == null) {
    		return true;
    	}
    	return commonConf.getBoolean("cacheManagerRecordStats");
    }
    
    /**
     * Returns the stored object itself, which is null until it has been set.
     */
    public static JSONObject getCommonConf() {
        return commonConf;
    }
}
