/*
 * Kafka producer partitioner that sends each record to the partition number carried in its
 * MessageKey instead of hashing the key bytes. If that number can't be read, the record goes to
 * partition 0, and configure and close do nothing.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.logs.shaded.org.apache.kafka.common.Cluster;

import java.util.Map;
import java.util.logging.Level;

public class CustomPartitioner implements Partitioner {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(CustomPartitioner.class.getName());

    @Override
    public void configure(Map<String, ?> map) {
    }

    @Override
    public int partition(String topic, Object inputKey, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        // The cast sits outside the try, so a key of another type throws back to the producer. A
        // null key passes the cast, fails on getPartId inside the try, and so goes to partition 0.
        MessageKey key = (MessageKey) inputKey;
        try {
            int partId = key.getPartId();
            LOGGER.log(Level.FINER, "PartitionId is {0} for key {1}.", new Object[]{partId, key});
            return partId;
        } catch(Exception e) {
            // The partId is returned unchecked against the topic's partition count.
            LOGGER.log(Level.SEVERE,"Exception while getting partitionId for key "+key+" ,so using 0",e);
        }
        return 0;
    }


    @Override
    public void close(){
    }

}
