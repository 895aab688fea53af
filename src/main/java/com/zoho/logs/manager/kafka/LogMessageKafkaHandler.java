/*
 * Checks each message key, resolves its topic partition and passes the bytes to the producer
 * returned by CommonMMOrServerConf.getProducer, then records per-message metrics. processData
 * returns 0 when the key is null or producer start is disabled, 1 when the message was skipped or
 * only buffered, and 2 when the send triggered a flush. ping sends dummy bytes along the same path
 * with the ping flag set, which forces a flush. rotate and close flush the producer without
 * closing it.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Callback;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kafka message handler, to process Kafka data and sent to kafka topic.
 */
public class LogMessageKafkaHandler implements MessageReceiver {

    /**
     * Class logger
     */
    private static final Logger LOGGER = Logger.getLogger(LogMessageKafkaHandler.class.getName());
    /**
     * Client identifier passed to CommonMMOrServerConf.getProducer each time a producer is needed.
     */
    private String uniqueIdentifier;
    /**
     * Counts non-ping sends that triggered a flush.
     */
    private int sentCount = 0;

    /**
     * Kafka message handler, to process Kafka data and sent to kafka topic.
     *
     * @param uniqueIdentifier - Client unique identifier
     */
    public LogMessageKafkaHandler(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
        LOGGER.log(Level.FINE, "Forwarding messages via kafkaProducer for {0}", uniqueIdentifier);
    }

    private LogKafkaProducer<MessageKey, byte[]> getProducer() throws Exception {
        return getProducer(uniqueIdentifier);
    }

    private LogKafkaProducer<MessageKey, byte[]> getProducer(String uk) throws Exception {
        return CommonMMOrServerConf.getProducer(uk);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int processData(LogWriter writer, MessageKey key, byte[] messageBytes, TopicPartition topicPartition, boolean isSyslog, Callback callback) throws Exception {
        // Returns 0 without sending when producer start is disabled.
        if (CommonMMOrServerConf.confObj.isKafkaProducerStartNeeded()) {
            return processData(writer, key, messageBytes, getProducer(), topicPartition, false, isSyslog, callback);
        }
        return 0;
    }

    private int processData(LogWriter writer, MessageKey key, byte[] messageBytes, LogKafkaProducer<MessageKey, byte[]> kafkaProducer, TopicPartition providedTopicPartition, boolean isPingData, boolean isSyslog, Callback callback) throws Exception {
        if (key == null) {
            return 0;
        }
        // -1 marks a service or log type that was not resolved. The log line is rate-limited per
        // minute and keyed by the sender's IP. Multi-master servers throw INVALID_SERVICE_NAME;
        // other servers throw a generic ERROR so the caller retries.
        if (key.getServiceID() == -1L || key.getLogTypeID() == -1L) {
            String loggerKey = key.getIP();
            // The bytes are decoded with the platform's default charset for logging only.
            LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Invalid service/LogType name" + " from message" + new String(messageBytes), loggerKey);
            if (ServerIdentifier.isMultiMaster()) {
                throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME, "Invalid service");
            } else {
                throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR, "throwing to enable retry");
            }
        }
        boolean canProcess = isSyslog || key.getMsgFormat() == FormatAPI.FORMAT.JSON.formatType;
        // A message that is neither syslog nor JSON and belongs to the org's "gc" log type is
        // dropped: it returns 1 without sending anything or recording metrics.
        if (!canProcess && key.getLogTypeID() == CommonMMOrServerConf.confObj.getLogTypeID(key.getOrgIDAsString(), "gc")) {
            return 1;
        }
        // Precedence: the partition passed in, then the one already on the key, then the cached
        // lookup by org, service and log type.
        TopicPartition topicPartition = providedTopicPartition != null ? providedTopicPartition : key.getTopicPartition() != null ? key.getTopicPartition() : KafkaProducerController.getTopicPartition(key.getOrgIDAsString(), key.getServiceID(), key.getLogTypeID());
        String topic = topicPartition.topic();
        int partitionId = topicPartition.partition();
        // The partition is stored on the key before sending, so the key handed to sendData carries
        // it.
        key.setPartId(partitionId);
        // target is passed as null, so sendData uses ProducerCallback when writer is non-null,
        // else callback, else a blocking send.
        int status = kafkaProducer.sendData(writer, null, topic, key, messageBytes, isPingData, isSyslog, callback);
        if (!isPingData) {
            // Metric failures, including Errors, are logged at FINE and swallowed, so they never
            // fail a send that has already been made.
            try {
                markStaticMetrics(CommonMMOrServerConf.confObj.getDcId(), key.getOrgID(), key.getServiceID(), key.getLogTypeID(), messageBytes.length, key.getSource(), topic, partitionId);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while marking message metrics {0}", e.getMessage());
            } catch (Throwable e) {
                LOGGER.log(Level.FINE, "Throwable while marking message metrics {0}", e.getMessage());
            }
        }
        if (!isPingData && status == 2) {
            sentCount++;
        }
        return status;
    }

    private void markStaticMetrics(long dcId, Long orgID, Long serviceID, Long logTypeID, int msgLength, int metricsType, String topic, Integer partitionId) {
        // Empty messages are not metered.
        if (msgLength == 0) {
            return;
        }
        MessageMetrics.markMeter(true, 1, msgLength, dcId, orgID, serviceID, logTypeID, metricsType, topic, partitionId);
    }

    @Override
    public void ping(LogWriter writer, MessageKey key) throws Exception {
        LogKafkaProducer<MessageKey, byte[]> kafkaProducer = getProducer();
        // A null partition makes processData use the key's own partition or the cached lookup.
        // With the ping flag set, sendData flushes, metrics are skipped and sentCount is left
        // unchanged.
        processData(writer, key, ByteUtil.DUMMY_BYTE, kafkaProducer, null, true, false, null);
    }

    @Override
    public int rotate() throws Exception {
        // Always returns 2, whether or not a producer was available to flush.
        if (getProducer() != null) {
            getProducer().flush(); //to make sure all data got sent.
        }
        return 2;
    }

    @Override
    public void close() throws Exception {
        // Only flushes; the producer stays open and remains available for later use.
        if (getProducer() != null) {
            getProducer().flush(); //to make sure all data got sent.
        }
    }
}
