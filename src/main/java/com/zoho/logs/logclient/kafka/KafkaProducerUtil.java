/*
 * Shared status codes returned by the producer send paths, plus a hash over five producer settings
 * that BaseKafkaProducer stores.
 */
package com.zoho.logs.logclient.kafka;

import com.zoho.logs.common.util.HashUtil;

import java.util.Map;

public class KafkaProducerUtil {

	public static final int WRITE_SUCCESS = 1;
    public static final int WRITE_COMMIT_NOTIFY = 2;

	public static final int MAX_BATCH_SIZE = 512*1024;

	/**
	 * A missing int setting fails on unboxing.
	 */
	public static int getProducerConfHash(Map<String, Object> map) {
		return HashUtil.hash(
			(String)map.get("bootstrap.servers"),
			(int)map.get("buffer.memory"),
			(int)map.get("batch.size"),
			(String)map.get("compression.type"),
			(int)map.get("max.request.size")
		);
	}
}
