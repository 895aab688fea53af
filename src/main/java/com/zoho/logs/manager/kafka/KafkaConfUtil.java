/*
 * Builds Kafka producer properties and message keys from values read off
 * CommonMMOrServerConf.confObj, so that instance must exist before anything here is called.
 * getNewProducerConfig merges the auth or broker properties with the tuning values, and
 * getProducerConfHash reduces a few of those entries to a single hash. createMessageKey parses an
 * underscore-separated header into a MessageKey. handleKafkaKeyExpiration prunes idle keys from a
 * caller-owned cache at most once every two minutes.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.util.LogSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class KafkaConfUtil {
  protected static final Logger LOGGER = Logger.getLogger(KafkaConfUtil.class.getName());
  public static final int DEFAULT_PARTITION = 0;
  public static final int WRITE_FAILURE = 0;
  public static final int WRITE_SUCCESS = 1;
  public static final int WRITE_COMMIT_NOTIFY = 2;
  public static final int ROTATE_SUCCESS = 3;
  public static final int ROTATE_FAILURE = 4;
  /**
   * Same port that loadKafkaDetails adds to broker addresses.
   */
  public static final int BROKER_PORT = 9092;
  public static Map<String, Object> getNewProducerConfig(boolean isAuthNeeded,String shadedClassNamespace) throws Exception {
    Map<String, Object> prop = new HashMap<>();
    String compressionType = CommonMMOrServerConf.confObj.getKafkaProducerCompressionType();
    // The auth entries go in first, so the fixed keys put below override any entry of the same
    // name that came from them.
    prop.putAll(CommonMMOrServerConf.confObj.getAuthBrokerDetails(isAuthNeeded, shadedClassNamespace));
    prop.put("key.serializer", "com.zoho.logs.manager.kafka.KafkaKeySerializer");
    prop.put("value.serializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer");
    // Total buffer is the per-batch maximum times the multiplier, for example 1,048,576 * 4 =
    // 4,194,304 bytes. The int product is boxed as Integer, which getProducerConfHash relies on
    // when it casts.
    prop.put("buffer.memory", (CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch() * CommonMMOrServerConf.confObj.getKafkaProducerMaxSizeBatchMultiplyer()));
    prop.put("acks", CommonMMOrServerConf.confObj.getKafkaProducerAck());
    prop.put("linger.ms",CommonMMOrServerConf.confObj.getKafkaProducerLingerMS());
    prop.put("compression.type", compressionType);

    // The zstd level is only set for zstd; a null compression type would throw
    // NullPointerException here.
    if(compressionType.equalsIgnoreCase("zstd")) {
      prop.put("compression.zstd.level", CommonMMOrServerConf.confObj.getKafkaProducerCompressionLevel());
    }

    prop.put("retries", 3);
    prop.put("batch.size", CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch());
    prop.put("partitioner.class", "com.zoho.logs.manager.kafka.CustomPartitioner");
    // Idle connections close after 2 minutes, and send may block for up to 30 seconds.
    prop.put("connections.max.idle.ms", 1000L*60*2);
    prop.put("max.block.ms", 1000*30);
    prop.put("max.request.size", CommonMMOrServerConf.confObj.getKafkaProducerMaxRequestSize());
    // In Kafka, -1 for both socket buffers means the operating system's default sizes are used.
    prop.put("send.buffer.bytes", -1);
    prop.put("receive.buffer.bytes", -1);
    return prop;
  }

  public static String getKafkaProducerCompressionType() {
    return CommonMMOrServerConf.confObj.getKafkaProducerCompressionType();
  }

  public static int getKafkaProducerCompressionLevel() {
    return CommonMMOrServerConf.confObj.getKafkaProducerCompressionLevel();
  }

  /**
   * Checks auth details when auth brokers are enabled, passing true and an empty namespace;
   * otherwise it checks the plain broker details.
   */
  static boolean isKafkaConfigAvailable() throws Exception{
    if (CommonMMOrServerConf.confObj.isAuthBrokerEnabled()) {
      return CommonMMOrServerConf.confObj.getAuthBrokerDetails(true, "") != null;
    } else {
      return CommonMMOrServerConf.confObj.getBrokerDetails() != null;
    }
  }

  public static MessageKey createMessageKey(String headerStr) throws Exception{
    try{
      String headerArr[] = headerStr.split("_");
      String serviceName = headerArr[0];
      String appIP = headerArr[1];
      String account = headerArr[2];
      String orgID = headerArr[4];
      long logType = CommonMMOrServerConf.confObj.getLogTypeID(orgID, headerArr[3]);
      int messageFormat = FormatAPI.FORMAT.MIXED.getFormatType();
      if (headerArr.length > 5) {
        messageFormat = FormatAPI.FORMAT.getFormat(headerArr[5]).getFormatType();
      }
      long serviceId = CommonMMOrServerConf.confObj.getServiceID(orgID, serviceName);
      MessageKey key = new MessageKey(Long.parseLong(orgID), logType, (short) messageFormat, (short) LogSource.LOGS_KAFKA.getNumber(), serviceId, account, appIP, null);
      return key;
    }catch(Exception e){
      LOGGER.log(Level.SEVERE, "Exception while forming KafkaKey for headerKey {0}", headerStr);
      throw e;
    }

  }

  public static MessageReceiver getMessageReceiver(String uniqueKey) throws Exception{
    return CommonMMOrServerConf.confObj.getMessageReceiver(uniqueKey);
  }

  /* Extracting uniqueId alone from the given JSON
   * and returning it in the form of byte array */
  static byte[] getUniqueIDMetaByteArr(JSONObject key){
    // The result carries only _zl_unique_id and drops every other field of key.
    return new JSONObject().put("_zl_unique_id", key.optString("_zl_unique_id", null)).toByteArray();
  }

  /**
   * Returns the new time only when a sweep runs, so the caller must store the result and pass it
   * back. With last=0 and now=100,000 ms, 100,000 < 120,000, so the map is untouched and 0 is
   * returned. Otherwise entries unused for more than 5 minutes are removed through the iterator.
   */
  public static long handleKafkaKeyExpiration(Map<String, MessageKey> uniqKeyKafkaKeyMap, long lastExpirationTime) {
    long time = DateTimeUtil.getCurrentTimeMillis();
    if ((time - lastExpirationTime) < 1000 * 60 * 2) {
      return lastExpirationTime;
    }

    Iterator<Map.Entry<String, MessageKey>> kafkaKeyIterator = uniqKeyKafkaKeyMap.entrySet().iterator();
    while (kafkaKeyIterator.hasNext()) {
      Map.Entry<String, MessageKey> entry = kafkaKeyIterator.next();
      long lastUsedTime = entry.getValue().getLastUsedtime();
      if ((time - lastUsedTime) > 1000 * 60 * 5) {
        LOGGER.log(Level.INFO, "Expiration time elapsed, removing KafkaKey:{0} LastUsedTime:{1}", new Object[]{entry.getKey(), lastUsedTime});
        kafkaKeyIterator.remove();
      }
    }
    return time;
  }

  /**
   * Passes a null unique key to the implementation.
   */
  public static MessageReceiver getMessageReceiver() throws Exception{
    return getMessageReceiver(null);
  }

  /**
   * Hashes only servers, buffer memory, batch size, compression type and request size.
   * buffer.memory and batch.size must be Integer, which getNewProducerConfig's int values satisfy.
   * bootstrap.servers comes from the auth or broker entries and is null if absent.
   */
  public static int getProducerConfHash(Map<String, Object> map) {
    return HashUtil.hash((String) map.get("bootstrap.servers"),  (Integer)map.get("buffer.memory"), (Integer)map.get("batch.size"), (String)map.get("compression.type"), (Integer)map.get("max.request.size"));
  }

}
