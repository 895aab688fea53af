package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.manager.kafka.MessageWrapper;

/**
 * Consumer side of a parser: turns a record read back from Kafka into its message and meta fields.
 */
public interface ProtocolParser {

	void handleTransformation(MessageKey key, MessageWrapper msgWrapper) throws Exception;
}
