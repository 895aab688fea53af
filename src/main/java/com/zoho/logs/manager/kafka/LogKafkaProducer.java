/*
 * Extends the Kafka producer to flush on its own once the number of messages or bytes sent since
 * the last flush reaches a limit, and times each such flush in histogram counters shared by every
 * instance in the process. sendData chooses a callback and sends the record, then validateAndSend
 * decides whether to flush. It returns 2 after a flush and 1 when the record was only buffered.
 * The constructor also uses reflection to replace the accumulator's internal set of incomplete
 * batches with a list-backed set. getDelay reports the histogram as JSON with counts and
 * percentages.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.logclient.kafka.LogAgentProducerCallBack;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Callback;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.internals.ProducerBatch;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.internals.RecordAccumulator;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kafka producer wrapper to handle batching and send data
 */
public class LogKafkaProducer<K, V> extends KafkaProducer<K, V> {

    /**
     * Class logger
     */
    private static final Logger LOGGER = Logger.getLogger(LogKafkaProducer.class.getName());

    /**
     * Static counters shared by all producers. totalSend counts timed flushes, and each bucket
     * counts flushes whose millisecond duration is above the previous bucket's bound and at or
     * below its own.
     */
    static AtomicLong totalSend = new AtomicLong();
    /**
     * Starts at 0; markDelay overwrites it with the first sample while totalSend is still 0.
     */
    static AtomicLong minTime = new AtomicLong();
    static AtomicLong maxTime = new AtomicLong();
    static AtomicLong below5Millis = new AtomicLong();
    static AtomicLong below25Millis = new AtomicLong();
    static AtomicLong below50Millis = new AtomicLong();
    static AtomicLong below100Millis = new AtomicLong();
    static AtomicLong below250Millis = new AtomicLong();
    static AtomicLong below500Millis = new AtomicLong();
    static AtomicLong below750Millis = new AtomicLong();
    static AtomicLong below1Sec = new AtomicLong();
    static AtomicLong above1Sec = new AtomicLong();

    /**
     * Messages and bytes sent since the last flush. reset() zeroes both after every timed flush.
     */
    private long totalMsg = 0;
    private long totalSize = 0;
    /**
     * Usage count shown by toString and changed only through incrementCount and decrementCount.
     */
    private int count = 0;
    private String producerName;
    public final int batchSize;
    private boolean isClosed = false;
    /**
     * Hash of the config map this producer was built with. KafkaProducerController.reloadProducer
     * compares it with the current config.
     */
    private int producerConfHash;

    public LogKafkaProducer(String producerName, int batchSize, Map<String, Object> producerConfMap, Serializer<K> keySerializer, Serializer<V> valueSerializer) throws Exception {
        super(producerConfMap, keySerializer, valueSerializer);
        producerConfHash = KafkaConfUtil.getProducerConfHash(producerConfMap);
        this.producerName = producerName;
        this.batchSize = batchSize;
        LOGGER.log(Level.INFO, "Kafka Producer name: {0} created with batch size: {1}", new Object[]{producerName, batchSize});
        // Has to run after super(...), because the accumulator it changes is created by the
        // KafkaProducer constructor.
        changeIncompleteSet(this);
    }

    /**
     * Reads KafkaProducer's private accumulator, then its incomplete holder, then replaces the set
     * inside that holder. Any failure is logged as a warning and swallowed, so construction
     * finishes with the default set in place.
     */
    private static void changeIncompleteSet(KafkaProducer producer) throws Exception {
        try {
            RecordAccumulator accumulator = (RecordAccumulator) ReflectionUtil.getPrivateFieldValue(producer, KafkaProducer.class, "accumulator");

            Object incomplete = ReflectionUtil.getPrivateFieldValue(accumulator, "incomplete");
            Field incompleteSetField = incomplete.getClass().getDeclaredField("incomplete");

            // With list semantics, add always appends and does not check for duplicates, while
            // contains and remove scan the list.
            Set<ProducerBatch> newValue = new ArrayListAsSet<>(); //list-backed set replacing the accumulator's incomplete batch set
            ReflectionUtil.setNonStaticPrivateFinalField(incomplete, incompleteSetField, newValue);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while setting incomplete Set to kafka", e);
        }
    }

    /**
     * Adds the Set type to an ArrayList without enforcing uniqueness; equals and hashCode stay
     * those of ArrayList.
     */
    private static class ArrayListAsSet<E> extends ArrayList<E> implements Set<E> {

    }

    /**
     * Callback precedence: a non-null writer on non-ping data gets ProducerCallback, otherwise a
     * non-null target on non-ping data gets LogAgentProducerCallBack, otherwise the given callback
     * is used. With none of these the call sends without a callback and blocks for the broker's
     * answer. Ping data is flushed at once and returns 2 without touching the batch counters.
     */
    public int sendData(LogWriter writer, KafkaTarget target, String topic, K key, V message, boolean isPingData, boolean isSyslog, Callback callback) throws Exception {
        ProducerRecord<K, V> record = new ProducerRecord<>(topic, key, message);
        Future<RecordMetadata> future;
        if (writer != null && !isPingData) {
            // The double cast goes through wildcards because K and V are generic here, while
            // ProducerCallback takes MessageKey and byte[] records.
            future = send(record, new ProducerCallback((ProducerRecord<MessageKey, byte[]>) (ProducerRecord<?, ?>) record, writer, target, isSyslog));
        } else if (target != null && !isPingData) {
            future = send(record, new LogAgentProducerCallBack(record, target));
        } else if (Objects.nonNull(callback)){
            future = send(record, callback);
        } else {
            future = send(record);
            // get throws TimeoutException after 30 seconds, or ExecutionException if the send
            // failed, so this path fails the caller instead of buffering.
            future.get(30, TimeUnit.SECONDS).topic(); //wait for the broker acknowledgement
        }
        if (isPingData) {
            flush();
            return 2;
        }
        // Only byte[] values count toward the limits. For example, with batchSize 100 the first 99
        // messages return 1 and the 100th triggers a flush and returns 2.
        if (message instanceof byte[]) {
            totalMsg++;
            totalSize = totalSize + ((byte[]) message).length;
        }
        return validateAndSend(true, future);
    }

    /**
     * flush blocks until every buffered record completes. The finally block records the duration
     * and resets the counters even when flush throws; the exception then propagates and 2 is not
     * returned.
     */
    private int validateAndSend(boolean validate, Future<RecordMetadata> future) {
        if (isReadyForSend(validate)) {
            long start = DateTimeUtil.getCurrentTimeNanos();
            try {
                flush();
            } finally {
                long timeTaken = DateTimeUtil.getCurrentTimeNanos() - start;
                MessageMetrics.markProducerDelay(timeTaken);
                markDelay(timeTaken);
                reset();
            }
            return 2;
        }
        return 1;
    }

    private boolean isReadyForSend(boolean validate) {
        // Flushes on count, or on bytes, or on any pending message when validate is false. For
        // example, with batchSize 100 and a 1,000,000-byte limit, 40 messages totalling 1,200,000
        // bytes flush on size.
        return totalMsg >= batchSize || (totalMsg > 0 && !validate) || totalSize >= CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch();
    }

    private void reset() {
        LOGGER.log(Level.FINER, "Kafka send success stats. msgList size:{0} [out of {1}], total Size:{2} [out of {3}]", new Object[]{totalMsg, batchSize, totalSize, CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch()});
        totalMsg = 0;
        totalSize = 0;
    }

    private void markDelay(long timeTaken) {
        // A negative duration (the clock stepped back) is not recorded.
        if (timeTaken < 0) {
            return;
        }
        // The conversion truncates, so 5.9 ms becomes 5 and lands in below5Millis; each bound is
        // inclusive, so exactly 5 ms also counts as below 5 ms.
        timeTaken = TimeUnit.MILLISECONDS.convert(timeTaken, TimeUnit.NANOSECONDS);
        if (timeTaken <= 5) {
            below5Millis.incrementAndGet();
        } else if (timeTaken <= 25) {
            below25Millis.incrementAndGet();
        } else if (timeTaken <= 50) {
            below50Millis.incrementAndGet();
        } else if (timeTaken <= 100) {
            below100Millis.incrementAndGet();
        } else if (timeTaken <= 250) {
            below250Millis.incrementAndGet();
        } else if (timeTaken <= 500) {
            below500Millis.incrementAndGet();
        } else if (timeTaken <= 750) {
            below750Millis.incrementAndGet();
        } else if (timeTaken <= 1000) {
            below1Sec.incrementAndGet();
        } else {
            above1Sec.incrementAndGet();
        }
        // max/min are updated with atomic compare-and-set loops, so concurrent producers keep
        // each other's extremes.
        maxTime.accumulateAndGet(timeTaken, Math::max);
        // While totalSend is still 0, the sample replaces the initial 0; after that the smaller
        // value is kept.
        minTime.accumulateAndGet(timeTaken, (cur, t) -> (totalSend.get() == 0 || cur > t) ? t : cur);
        totalSend.incrementAndGet();
    }

    /**
     * Each counter is read separately, so under load the values can come from slightly different
     * moments. Each percentage is bucket / total * 100 in float, for example 30 of 120 gives 25.0.
     * With no sends yet, 0/0 yields NaN before NumberUtil.sanitize is applied.
     */
    public static JSONObject getDelay() {
        JSONObject jsonObject = new JSONObject();
        long below5ms = below5Millis.get();
        long below25ms = below25Millis.get();
        long below50ms = below50Millis.get();
        long below100ms = below100Millis.get();
        long below250ms = below250Millis.get();
        long below500ms = below500Millis.get();
        long below750ms = below750Millis.get();
        long below1s = below1Sec.get();
        long above1s = above1Sec.get();
        long totalSendCount = totalSend.get();
        long minTimes = minTime.get();
        long maxTimes = maxTime.get();
        jsonObject.put("min_time", minTimes);
        jsonObject.put("max_time", maxTimes);
        jsonObject.put("below_5ms", below5ms);
        jsonObject.put("below_25ms", below25ms);
        jsonObject.put("below_50ms", below50ms);
        jsonObject.put("below_100ms", below100ms);
        jsonObject.put("below_250ms", below250ms);
        jsonObject.put("below_500ms", below500ms);
        jsonObject.put("below_750ms", below750ms);
        jsonObject.put("below_1s", below1s);
        jsonObject.put("above_1s", above1s);
        jsonObject.put("below_5ms_percent", NumberUtil.sanitize((((float) below5ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_25ms_percent", NumberUtil.sanitize((((float) below25ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_50ms_percent", NumberUtil.sanitize((((float) below50ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_100ms_percent", NumberUtil.sanitize((((float) below100ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_250ms_percent", NumberUtil.sanitize((((float) below250ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_500ms_percent", NumberUtil.sanitize((((float) below500ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_750ms_percent", NumberUtil.sanitize((((float) below750ms / (float) totalSendCount) * 100)));
        jsonObject.put("below_1s_percent", NumberUtil.sanitize((((float) below1s / (float) totalSendCount) * 100)));
        jsonObject.put("above_1s_percent", NumberUtil.sanitize((((float) above1s / (float) totalSendCount) * 100)));
        jsonObject.put("total", totalSend);
        return jsonObject;
    }

    int getCount() {
        return count;
    }

    void incrementCount() {
        this.count = this.count + 1;
    }

    void decrementCount() {
        this.count = this.count - 1;
    }

    @Override
    public void close() {
        // isClosed is set only after super.close() returns. If super.close() throws, the flag
        // stays false and KafkaProducerController.getProducer keeps handing out this instance.
        super.close();
        this.isClosed = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // The name appears twice, joined by "->", and count is quoted as a string, for example
        // {"Name":"worker-7-42->worker-7-42","Count":"0"}.
        sb.append('\"').append("Name").append('\"').append(':').append('\"').append(producerName).append("->").append(producerName).append('\"').append(',');
        sb.append('\"').append("Count").append('\"').append(':').append('\"').append(count).append('\"');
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
