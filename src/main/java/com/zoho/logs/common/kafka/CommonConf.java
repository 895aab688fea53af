/*
 * Holds one process-wide JSON configuration in a static field and serves Kafka producer and
 * cache-manager settings from it. Until setCommonConfJson is called, or after it is called with
 * null, every getter returns a built-in default. Once a config is set, every value is read from
 * the JSON under a fixed key.
 */
package com.zoho.logs.common.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.kafka.common.record.CompressionType;

public class CommonConf{

	private static JSONObject commonConf = null;

	public static void setCommonConfJson(JSONObject commonConf) {
		CommonConf.commonConf = commonConf;
	}
	
	public static int getKafkaProducerMaxSizePerBatch(){
		// The default is 512*1024 = 524288, and the JSON value replaces it whenever a config is
		// set.
		if(commonConf==null)
			return 512*1024;
		return commonConf.getInt("kafka_producer_max_size_per_batch");
	}
	
	public static int getKafkaProducerMaxRequestSize(){
		if(commonConf==null)
			return 2*1024*1024;
		return commonConf.getInt("kafka_producer_max_request_size");
	}
	
	public static String getKafkaProducerCompressionType(){
		if(commonConf==null)
			return CompressionType.NONE.name;
		return commonConf.getString("kafka_producer_compression_type");
	}
	
	public static int getKafkaProducerNumMsgPerBatch(){
		if(commonConf==null)
			return 50;
		return commonConf.getInt("kafka_producer_num_msg_per_batch");
	}
	
	public static boolean isCacheManagerTrackEnabled(){
		if(commonConf==null)
			return true;
		return commonConf.getBoolean("cacheManagerTrack");
	}
	
	public static boolean isCacheManagerRecordStatsEnabled(){
		if(commonConf==null)
			return true;
		return commonConf.getBoolean("cacheManagerRecordStats");
	}

	public static JSONObject getCommonConf() {
		return commonConf;
	}
}
