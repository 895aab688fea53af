/*
 * Sends each log's bytes to a Kafka topic and partition taken from the log type's entry in the
 * dynamic config, keyed by a MessageKey built from the configured org, service and log type IDs.
 * open0 builds the key and the producer only when they are missing or unusable, and ping and send0
 * both set the key's partition before handing data to the producer. Failures reported later
 * through handleAsyncFailure are queued in failedQueue and set isFailed, which makes the next
 * send0 throw. processNotification compares a CRC32C hash of the producer overrides to choose
 * between rebuilding the producer and only checking the key.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.containers.TopicAndPartition;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.kafka.LogAgentKafkaProducer;
import com.zoho.logs.logclient.util.LogSource;
import com.zoho.logs.logclient.util.SecureUtils;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.queue.LBQueue;
import com.zoho.logs.manager.kafka.KafkaKeySerializer;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes to Kafka
 */
public class KafkaTarget extends Target {
    private static final Logger LOGGER = Logger.getLogger(KafkaTarget.class.getName());

    LogAgentKafkaProducer<MessageKey, byte[]> kafkaProducer;

    MessageKey key;
    Serializer<MessageKey> keySerializer;
    Serializer<byte[]> valueSerializer;

    /**
     * CRC32C of the overrides map's toString, taken when the producer is created and compared in
     * processNotification to detect a config change.
     */
    private  byte[] crc32cProducerConfigHash;
    /**
     * Set by handleAsyncFailure only while the target is open, and cleared only by a successful
     * ping; while true, every send0 throws.
     */
    private boolean isFailed = false;

    public KafkaTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit) {
        this(idKey, agentConfig, timeUnit.toMillis(rotationTime));
    }

    public KafkaTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTimeInMillis ) {
        super(idKey, agentConfig, rotationTimeInMillis);
        subscribeForNotification();
        // The failed queue is built with twice the per-batch record count, e.g. a batch count of
        // 500 gives 1000.
        failedQueue = new LBQueue<>(idKey, true, AgentConfigManager.getAgentDynamicConfig().kafkaProducerMaxNumRecordPerBatchCount * 2);
    }

    @Override
    protected void open0() throws IOException {

        try {
            // A key with any ID of -1 is rebuilt as well as a null one, so a key dropped by close
            // or resetMessageKeyIfNeeded is rebuilt from the current config.
            if (key == null || key.getOrgID() == -1 || key.getServiceID() == -1 || key.getLogTypeID() == -1) {
                // The log type must have an entry in logTypeNameVsLogTypeInfo; any failure here is
                // wrapped into an IOException by the catch below.
                key = new MessageKey(AgentConfigManager.getAgentDynamicConfig().orgID, AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).logTypeID, FormatAPI.FORMAT.JSON.formatType, (short)LogSource.LOGS_KAFKA.getNumber(),
                        AgentConfigManager.getAgentDynamicConfig().serviceID, CommonUtil.getHostAccount(), CommonUtil.getHostIpAddress(), null);
                LOGGER.log(Level.INFO, "Kafka Message Key Initialized for target {0}, idkey {1} with key {2}.", new Object[]{this.toString(), idKey.toString(), key});
            }

            if (kafkaProducer == null || kafkaProducer.isClosed()) {

                // Copied so that putting client.id does not write into the shared config map.
                Map<String, Object> clonedConfigMap = new HashMap<>(AgentConfigManager.getAgentDynamicConfig().kafkaProducerConfigOverrides);
                String warName = Util.getWarName();
                String clientID;
                // The client id is the idKey text alone when there is no war name, otherwise the
                // war name and idKey joined with "-".
                if (StringUtil.isEmptyOrNull(warName)) {
                    clientID = idKey.toString();
                } else {
                    clientID = StringUtil.combineStrings("-", warName, idKey.toString());
                }
                clonedConfigMap.put("client.id", clientID);
                LOGGER.log(Level.INFO, "Creating kafka producer for target - {0}", this.toString());
                kafkaProducer = new LogAgentKafkaProducer<>(idKey.toString(), AgentConfigManager.getAgentDynamicConfig().kafkaProducerMaxNumRecordPerBatchCount, clonedConfigMap,
                        new KafkaKeySerializer(), new ByteArraySerializer());

                // Hashes the original overrides without client.id, so the value matches what
                // processNotification computes from the same map.
                crc32cProducerConfigHash = SecureUtils.crc32c(AgentConfigManager.getAgentDynamicConfig().kafkaProducerConfigOverrides.toString());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean ping() throws IOException {
        try {
            open0();

            // The key is shared by ping and send0, so its partition is set right before each send
            // to match the chosen topic partition.
            TopicAndPartition topicPartition = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).loadRoundRobinListAndGet();
            key.setPartId(topicPartition.partition);
            // Sends the dummy payload with a null target and the flag set to true; reaching the
            // next line counts as success and clears isFailed.
            kafkaProducer.sendData(null, topicPartition.topic, key, ByteUtil.DUMMY_BYTE, true);
            isFailed = false;
            return true;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean send0(byte[] bytes, ZLMap log) throws IOException, LogException {
        try {
            // Relies on open0 having run, since key and kafkaProducer are dereferenced without
            // checks.
            TopicAndPartition topicPartition = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).loadRoundRobinListAndGet();
            key.setPartId(topicPartition.partition);
            kafkaProducer.sendData(this, topicPartition.topic, key, bytes, false);

            // Checked after the hand-off, so a failure reported for an earlier record makes this
            // call throw even though this record was already passed to the producer.
            if (isFailed) {
                throw new LogException(LogAgentErrorCodes.UNABLE_TO_SEND_TO_KAFKA, "Unable to send to Kafka");
            }
            return true;
        } catch (LogException e) {
            // Rethrown unwrapped so the caller still sees the UNABLE_TO_SEND_TO_KAFKA error code;
            // other exceptions become IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean rotate0() throws IOException {
        //Do nothing
        return true;
    }

    @Override
    public void flush() throws IOException {
        if (kafkaProducer != null) {
            kafkaProducer.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (kafkaProducer != null) {
            // The producer reference is kept after closing; open0 sees isClosed and builds a new
            // one.
            kafkaProducer.close();
        }
        // Dropping the key makes open0 rebuild it from the current config.
        key = null;
        isOpen = false;
    }

    @Override
    protected boolean processNotification() {
        try {
            byte[] newProducerConfigHash = SecureUtils.crc32c(AgentConfigManager.getAgentDynamicConfig().kafkaProducerConfigOverrides.toString());
            // With an unchanged hash, or no producer yet, only the key IDs are checked and the
            // producer is kept.
            if (Arrays.equals(crc32cProducerConfigHash, newProducerConfigHash) || kafkaProducer == null) {
                resetMessageKeyIfNeeded();
                return true;
            }
            // Closes and records the new hash while holding this target's monitor; the next open0
            // builds a producer from the new overrides.
            synchronized (this) {
                LOGGER.log(Level.INFO, "producer closed {0}", this);
                close();
                crc32cProducerConfigHash = newProducerConfigHash;
            }
        } catch (Exception e) {
            // Errors are only logged, and the method returns true on every path.
            LOGGER.log(Level.SEVERE, "Exception while process notification", e);
        }
        return true;
    }

    public void handleAsyncFailure(byte[] data) throws Exception {

        // Data is queued even when the target is closed; only an open target is marked failed.
        failedQueue.offer(data);
        if (isOpen) {
            isFailed = true;
        }
    }

    /**
     * Compares the key's org, service and log type IDs with the current config; on any mismatch
     * the key is dropped and the target marked not open so open0 rebuilds it, while the producer
     * is kept.
     */
    private void resetMessageKeyIfNeeded() {
        // No key yet: open0 builds it from the current config
        if (key == null) {
            return;
        }
        if (key.getOrgID() != AgentConfigManager.getAgentDynamicConfig().orgID || key.getServiceID() != AgentConfigManager.getAgentDynamicConfig().serviceID
                || key.getLogTypeID() != AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).logTypeID) {
            key = null;
            isOpen = false;
        }
    }
}
