/*
 * Adds a send method that turns a topic, key and value into a record. It then either waits for the
 * broker, or sends asynchronously and lets the base class decide when to flush.
 */
package com.zoho.logs.logclient.kafka;

import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class LogAgentKafkaProducer<K, V> extends BaseKafkaProducer<K, V> {

    private static final Logger LOGGER = Logger.getLogger(LogAgentKafkaProducer.class.getName());


    public LogAgentKafkaProducer(String producerName, int batchSize, Map<String, Object> producerConfMap,
            Serializer<K> keySerializer, Serializer<V> valueSerializer) throws Exception {
        super(producerName, batchSize, producerConfMap, keySerializer, valueSerializer);
    }

    public int sendData(KafkaTarget target, String topic, K key, V message, boolean isPingData) throws Exception {
        ProducerRecord<K, V> record = new ProducerRecord<>(topic, key, message);

        Future<RecordMetadata> future = null;
        // Only ordinary data with a target gets the callback that returns failed records to that
        // target. Ping data or a null target blocks for up to 30 seconds, and any failure or
        // timeout is thrown.
        if (target != null && !isPingData) {
            future = send(record, new LogAgentProducerCallBack(record, target));
        } else {
            future = send(record);
            future.get(30L, TimeUnit.SECONDS).topic();
        }
        // Ping data flushes at once and is never counted.
        if(isPingData) {
            flush();
            return KafkaProducerUtil.WRITE_COMMIT_NOTIFY;
        }

        // Other value types are sent but add nothing toward the count or size thresholds.
        if (message instanceof byte[]) {
            totalMsg++;
            totalSize += ((byte[]) message).length;
        }


        int status = validateAndSend(true, future);
        return status;
    }
	 

}
