/*
 * Keeps one Kafka producer per thread and a cache from org/service pair to topic partitions.
 * getProducer reads the thread-local producer and builds a new one through createProducer when
 * there is none or it is closed. Each new producer is also registered by thread, so reloadProducer
 * can close any whose config hash no longer matches the current config; the owning thread's next
 * getProducer call then replaces it. Topic partitions are loaded on demand by
 * TopicPartitionCacheLoader, expire five minutes after loading, and can be invalidated per key or
 * refreshed all together.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.logclient.kafka.OrgServiceID;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller class to maintain kafka producers: per-thread producer initialization, reload on configuration change and topic partition lookup per service.
 */
public class KafkaProducerController {


    /**
     * Class logger
     */
    private static final Logger LOGGER = Logger.getLogger(KafkaProducerController.class.getName());
    /**
     * Producer owned by the current thread. It stays null until the first getProducer call, and is
     * set to null again when createProducer declines, so the next call tries again.
     */
    private static final ThreadLocal<LogKafkaProducer<MessageKey, byte[]>> KAFKAPRODUCER_THREADLOCAL = new ThreadLocal<>();
    /**
     * Values come from TopicPartitionCacheLoader on a miss, and each value is kept for one
     * org/service pair across all its log types.
     */
    private static final LoadingCache<OrgServiceID, ServiceTopicAndPartitions> PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION;
    /**
     * Thread-to-producer registry that lets reloadProducer reach producers owned by other threads.
     * It is bounded to MAX_CACHE_SIZE entries.
     */
    private static final Cache<Thread, LogKafkaProducer<?, ?>> PRODUCER_OBJ_REFS;
    /**
     * Read once when the class loads, so later changes to the configured batch count do not reach
     * producers created afterwards.
     */
    public static final int DEFAULT_BATCH_SIZE = CommonMMOrServerConf.confObj.getKafkaProducerNumMsgPerBatch();
    private static final long MAX_CACHE_SIZE = 5000L;

    public KafkaProducerController() {
    }

    static {
        CacheName cacheName = CacheFactory.formName(KafkaProducerController.class, "Producer", "Object", "Refs");
        PRODUCER_OBJ_REFS = CacheFactory.newCache(cacheName).maximumSize(MAX_CACHE_SIZE).build();
        CacheName topicPartitionCacheName = CacheFactory.formName(KafkaProducerController.class, "ProjectServiceLogtype", "Vs", "TopicPartition");
        // Entries expire 300000 ms (five minutes) after they are loaded, so partition changes
        // reach callers within that time even without invalidateTopicPartitionCache.
        PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION = CacheFactory.newCache(topicPartitionCacheName).maximumSize(MAX_CACHE_SIZE).expireAfterWrite(300000L, TimeUnit.MILLISECONDS).build(new TopicPartitionCacheLoader());
    }

    /**
     * Returns null when producer start is disabled or Kafka config is not yet available. The
     * producer is named from the thread, for example "worker-7-42" for thread "worker-7" with ID
     * 42. Registering it under the thread replaces any earlier, closed producer for that thread.
     */
    private static LogKafkaProducer<MessageKey, byte[]> createProducer(String uniqueIdentifier, int batchSize, Serializer<MessageKey> keySerializer, Serializer<byte[]> valueSerializer) throws Exception {
        if (CommonMMOrServerConf.confObj.isKafkaProducerStartNeeded() && CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
            Thread t = Thread.currentThread();
            LOGGER.log(Level.INFO, "Creating new kafka producer for thread {0} - {1}, with uq {2}", new Object[]{t, t.getId(), uniqueIdentifier});
            LogKafkaProducer<MessageKey, byte[]> kafkaProducer = new LogKafkaProducer<>(t.getName() + "-" + t.getId(), batchSize, KafkaConfUtil.getNewProducerConfig(CommonMMOrServerConf.confObj.isAuthBrokerEnabled(), ""), keySerializer, valueSerializer);
            PRODUCER_OBJ_REFS.put(t, kafkaProducer);
            return kafkaProducer;
        } else {
            LOGGER.log(Level.INFO, "Kafka Disabled / kafka conf not available yet.");
        }
        return null;
    }

    /**
     * The serializers are used only when a new producer is built, and uniqueIdentifier is only
     * logged. When config is unavailable the current thread-local value is returned as it is, even
     * if it is closed or null.
     */
    public static LogKafkaProducer<MessageKey, byte[]> getProducer(String uniqueIdentifier, Serializer<MessageKey> keySerializer, Serializer<byte[]> valueSerializer) throws Exception {
        LogKafkaProducer<MessageKey, byte[]> producer = KAFKAPRODUCER_THREADLOCAL.get();
        if ((producer == null || producer.isClosed()) && CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
            producer = createProducer(uniqueIdentifier, DEFAULT_BATCH_SIZE, keySerializer, valueSerializer);
            KAFKAPRODUCER_THREADLOCAL.set(producer);
        }
        return producer;
    }

    private static class TopicPartitionCacheLoader implements CacheLoader<OrgServiceID, ServiceTopicAndPartitions> {
        @Override
        public ServiceTopicAndPartitions load(OrgServiceID key) throws Exception {
            // The configured partitions are passed to checkAndRefreshParitionsIfNeeded before they
            // are cached, so a refresh decision is made on every load.
            ServiceTopicAndPartitions value = CommonMMOrServerConf.confObj.getTopicPartition(key.getOrgID(), key.getServiceID());
            CommonMMOrServerConf.confObj.checkAndRefreshParitionsIfNeeded(key, value);
            LOGGER.log(Level.FINE, "Cache miss for key {0} and got value {1}.", new Object[]{key, value});
            return value;
        }
    }

    /**
     * The next getTopicPartition call for this pair reloads it from configuration.
     */
    public static void invalidateTopicPartitionCache (String projectID, long serviceID) {
        OrgServiceID key = new OrgServiceID(projectID, serviceID);
        PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.invalidate(key);
    }

    public static TopicPartition getTopicPartition(String projectID, Long serviceID, Long logTypeID) throws Exception {
        OrgServiceID key = new OrgServiceID(projectID, serviceID);
        // Blocks on the loader when the key is missing or expired; exceptions from the loader
        // surface to the caller.
        ServiceTopicAndPartitions topicAndPartitions = PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.get(key);
        return topicAndPartitions.getTopicPartition(logTypeID);
    }

    /**
     * Only keys already in the cache are refreshed. Caffeine's refresh reloads in the background
     * and keeps serving the old value until the new one is loaded.
     */
    public static void reloadTopicPartitons() {
        ConcurrentMap<OrgServiceID, ServiceTopicAndPartitions> map = PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.asMap();
        Iterator<OrgServiceID> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            OrgServiceID orgServiceID = keys.next();
            PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.refresh(orgServiceID);
        }
    }

    /**
     * Hashes a freshly built producer config and closes every registered producer whose stored
     * hash differs. Entries stay in the registry and in their threads' thread-locals; each owning
     * thread sees isClosed() on its next getProducer call and builds a replacement.
     */
    public static void reloadProducer() throws Exception {
        if (!CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
            return;
        }
        int hash = KafkaConfUtil.getProducerConfHash(KafkaConfUtil.getNewProducerConfig(CommonMMOrServerConf.confObj.isAuthBrokerEnabled(), ""));
        ConcurrentMap<Thread, LogKafkaProducer<?, ?>> map = PRODUCER_OBJ_REFS.asMap();
        Iterator<Map.Entry<Thread, LogKafkaProducer<?, ?>>> keys = map.entrySet().iterator();
        while (keys.hasNext()) {
            Map.Entry<Thread, LogKafkaProducer<?, ?>> kafkaProducerObject = keys.next();
            if (kafkaProducerObject.getValue().getProducerConfHash() != hash) {
                LOGGER.log(Level.INFO, "KafkaProducerObject is going to be closed due to configuration change {0} Producer Details: {1}", new Object[]{Thread.currentThread().getId(), kafkaProducerObject.getValue().toString()});
                kafkaProducerObject.getValue().close();
            }
        }
    }

    /**
     * Unlike getTopicPartition this never triggers a load, and it returns null on a miss or after
     * expiry.
     */
    public static ServiceTopicAndPartitions getServiceTopicParition(OrgServiceID key) {
        return PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.getIfPresent(key);
    }
}
