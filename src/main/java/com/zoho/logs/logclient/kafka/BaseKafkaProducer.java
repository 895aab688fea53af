/*
 * Wraps the Kafka producer with a simple batching counter. Subclasses add to totalMsg and
 * totalSize after each send, then call validateAndSend, which flushes once the message count
 * reaches batchSize, once the byte total reaches the configured per-batch maximum, or whenever the
 * caller skips validation with anything pending. Each flush is timed through a per-producer timer,
 * and the delay is reported to MessageMetrics before the counters go back to zero. Construction
 * also hashes the key producer settings and swaps the accumulator's internal incomplete-batch set
 * through reflection. The counters are plain fields with no locking.
 */
package com.zoho.logs.logclient.kafka;

import com.zoho.logs.common.metrics.LogTimer;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.internals.ProducerBatch;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.internals.RecordAccumulator;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseKafkaProducer<K, V> extends KafkaProducer<K, V> {
    
    private static final Logger LOGGER = Logger.getLogger(BaseKafkaProducer.class.getName());
    /**
     * Message count and byte total since the last flush; only reset() clears them.
     */
    protected long totalMsg = 0l;
    protected long totalSize = 0l;
    protected String producerName;
    public final int batchSize;
    private boolean isClosed = false;
    private int producerConfHash;
    /**
     * Looked up per producer name and cast to LogTimer, so a registry timer of another type fails
     * the cast in the constructor.
     */
    LogTimer timer; 

    public BaseKafkaProducer(String producerName, int batchSize,
            Map<String, Object> producerConfMap,
            Serializer<K> keySerializer, Serializer<V> valueSerializer) throws Exception {
        super(producerConfMap, keySerializer, valueSerializer);
        this.producerConfHash = KafkaProducerUtil.getProducerConfHash(producerConfMap);
        this.producerName = producerName;
        this.batchSize = batchSize;
        LOGGER.log(Level.INFO, "Kafka Producer name: {0} created with batch size: {1}", new Object[]{producerName, batchSize});
        // Runs after super() so the accumulator already exists; any reflection failure is logged
        // inside the helper and does not stop construction.
        changeIncompleteSet(this);
        timer = (LogTimer) AgentMetricsRegistry.getOrAddTimer("Producer", "kafkaTimer", producerName, null, false);
       
    }
    
    private static void changeIncompleteSet(KafkaProducer producer) throws Exception {
        try {
            RecordAccumulator accumulator = (RecordAccumulator) ReflectionUtil.getPrivateFieldValue(
                    producer, KafkaProducer.class, "accumulator");
            Object incomplete = ReflectionUtil.getPrivateFieldValue(accumulator, "incomplete");
            // Reads the field named incomplete on the accumulator's incomplete-tracking object,
            // then overwrites it even though it is final.
            Field incompleteSetField = incomplete.getClass().getDeclaredField("incomplete");
            Set<ProducerBatch> newValue = new ArrayListAsSet<>();
            ReflectionUtil.setNonStaticPrivateFinalField(incomplete, incompleteSetField, newValue);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while setting incomplete Set to kafka", e);
        }
    }
    
    /**
     * Satisfies Set with ArrayList behaviour: insertion order, linear contains and remove, and no
     * rejection of duplicates.
     */
    private static class ArrayListAsSet<E> extends ArrayList<E> implements Set<E> {
    }
    
    protected int validateAndSend(boolean validate, Future<RecordMetadata> future) {
        if (isReadyForSend(validate)) {

            Timer.Context timerContext = timer.time();

            // The finally block stops the timer and resets the counters even when flush throws, so
            // a failed flush still drops the pending counts.
            try {
                flush();
            } finally {
                long timeTaken = timerContext.stop();
                MessageMetrics.markProducerDelay(timeTaken);

                reset();
            }
            return KafkaProducerUtil.WRITE_COMMIT_NOTIFY;
        }
        return KafkaProducerUtil.WRITE_SUCCESS;
    }
    
    private boolean isReadyForSend(boolean validate) {
        // Example with batchSize 100: 100 messages trigger a flush; 3 messages trigger one only
        // when validate is false; any count triggers one once the byte total reaches the
        // configured maximum.
        return totalMsg >= batchSize || (totalMsg > 0 && !validate)
                || totalSize >= CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch();
    }
    
    protected void reset() {
        LOGGER.log(Level.FINER, "Kafka send success stats. msgList size:{0} [out of {1}], total Size:{2} [out of {3}]", 
                new Object[]{totalMsg, batchSize, totalSize, CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch()});
        totalMsg = 0l;
        totalSize = 0l;
    }

    @Override
    public void close() {
        super.close();
        isClosed = true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append('\"').append("Name").append('\"')
            .append(':').append('\"').append(producerName).append("->").append(producerName).append('\"');
        sb.append('}');
        return sb.toString();
    }

    public boolean isClosed() {
        return isClosed;
    }

    public int getProducerConfHash() {
        return producerConfHash;
    }

}
