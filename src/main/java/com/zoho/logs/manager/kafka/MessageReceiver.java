/*
 * Contract for handling consumed messages: processData takes a writer, decoded key, raw value,
 * source partition, a flag and a producer callback and returns an int, while ping, rotate and
 * close manage the receiver.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Callback;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

public interface MessageReceiver {
    
    int processData(LogWriter writer, MessageKey key, byte[] value, TopicPartition topicPartition, boolean isZohologsKafka, Callback callback) throws Exception;
    
    void ping(LogWriter writer, MessageKey key) throws Exception;

    void close() throws Exception;

    int rotate() throws Exception;
}
