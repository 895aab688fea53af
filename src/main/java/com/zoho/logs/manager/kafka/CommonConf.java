/*
 * Holds the Kafka producer and cache settings JSON set by AgentKafkaConf.loadKafkaAgentConf. While
 * nothing is set, each getter returns a fixed default; after that, most getters read their key
 * strictly and throw on a missing key, while compression level falls back to 3.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.kafka.common.record.CompressionType;

public class CommonConf {
	/**
	 * This static field is shared process-wide and is replaced as a whole on each set.
	 */
	private static JSONObject commonConf = null;

	public static void setCommonConfJson(JSONObject commonConf) {
		CommonConf.commonConf = commonConf;
	}

	public static int getKafkaProducerMaxSizePerBatch() {
		if (commonConf == null) {
			// The defaults are 524288 bytes for the batch size (512 × 1024) and 2097152 bytes for
			// the request size (2 × 1024 × 1024).
			return 524288;
		}
		return commonConf.getInt("kafka_producer_max_size_per_batch");
	}

	public static int getKafkaProducerMaxRequestSize() {
		if (commonConf == null) {
			return 2097152;
		}
		return commonConf.getInt("kafka_producer_max_request_size");
	}

	public static String getKafkaProducerCompressionType() {
		if (commonConf == null) {
			return CompressionType.NONE.name;
		}
		return commonConf.getString("kafka_producer_compression_type");
	}

	public static int getKafkaProducerCompressionLevel() {
		if (commonConf == null) {
			return 3;
		}
		return commonConf.optInt("kafka_producer_compression_level", 3);
	}
	
	public static int getKafkaProducerNumMsgPerBatch() {
		if (commonConf == null) {
			return 1000;
		}
		return commonConf.getInt("kafka_producer_num_msg_per_batch");
	}

	public static boolean isCacheManagerTrackEnabled() {
		if (commonConf == null) {
			return true;
		}
		return commonConf.getBoolean("cacheManagerTrack");
	}
	

	public static boolean isCacheManagerRecordStatsEnabled() {
		if (commonConf == null) {
			return true;
		}
		return commonConf.getBoolean("cacheManagerRecordStats");
	}
	
	/**
	 * Returns null until setCommonConfJson has been called, which isKafkaProducerStartNeeded
	 * absorbs through its catch.
	 */
	public static JSONObject getCommonConf() {
		return commonConf;
	}
}
