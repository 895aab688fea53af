/*
 * Diagnostic program that inspects a Kafka cluster and prints what it finds. main runs execute
 * against the destination brokers, which lists topics and consumer groups, then calls three steps
 * in order. consume reads the test data partition as consumer_group_1. replicateMetaTopic reads
 * partition 0 of the internal offsets topic and decodes its offset-commit entries. offsetUpdate
 * prints that group's committed offsets on both the source and destination clusters. produce and
 * createTopic fill and create the data topic, and every step gets its clients from the shared
 * factory methods at the bottom.
 */
package com.zoho.logs.manager.test;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.shaded.org.apache.kafka.clients.admin.AdminClient;
import com.zoho.logs.shaded.org.apache.kafka.clients.admin.AdminClientConfig;
import com.zoho.logs.shaded.org.apache.kafka.clients.admin.CreateTopicsResult;
import com.zoho.logs.shaded.org.apache.kafka.clients.admin.NewTopic;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerConfig;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecords;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.OffsetAndMetadata;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerConfig;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.config.AbstractConfig;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;
import com.zoho.logs.shaded.org.apache.kafka.common.utils.AppInfoParser;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.coordinator.group.GroupMetadataManager;
import kafka.coordinator.group.OffsetKey;

public class KafkaConsumerGroupTest {

  /**
   * The broker lists come from system properties read once at class load, so they must be passed
   * with -D when the JVM starts; the defaults are localhost:9092 for the source and localhost:9082
   * for the destination.
   */
  private static final PrintStream OUT     = System.out;
  private static final String      BROKERS = System.getProperty("brokers", "localhost:9092");
  private static final String      BROKERS_DEST = System.getProperty("brokers.dest", "localhost:9082");

  /**
   * Only partition 0 of each topic is used, so offset commits stored on other partitions of
   * __consumer_offsets are never read here.
   */
  private static final TopicPartition dataTopic = new TopicPartition("localtest", 0);
  private static final TopicPartition metaTopic = new TopicPartition("__consumer_offsets", 0);

  static {
    // Raises the root java.util.logging level to ALL, then turns off the loggers named after the
    // client config and app-info classes, so only those stay silent.
    Logger.getLogger("").setLevel(Level.ALL);
    List<String> classList = new ArrayList<>();
    classList.add(AbstractConfig.class.getName());
    classList.add(AdminClientConfig.class.getName());
    classList.add(ConsumerConfig.class.getName());
    classList.add(ProducerConfig.class.getName());
    classList.add(AppInfoParser.class.getName());
    for (String logger : classList) {
      Logger.getLogger(logger).setLevel(Level.OFF);
    }
  }

  public static void main(String[] args) throws Exception {
    execute(BROKERS_DEST);
  }

  private static void execute(String servers) throws Exception {
    OUT.println();
    OUT.println("------------START---------------");
    OUT.println("Cluster server :: " + servers);
    // The admin client stays open across all three steps and is closed when they finish or one
    // throws; each get() blocks until the broker answers.
    try (AdminClient client = getAdminClient(servers)) {
      OUT.println("ListTopics :: " + client.listTopics().listings().get());
      OUT.println("List of groups :: " + client.listConsumerGroups().all().get());
      consume(servers);
      replicateMetaTopic(servers);
      offsetUpdate();
    }
    OUT.println("--------------END-------------");
    OUT.println();
  }

  private static void consume(String servers) throws Exception {
    Properties props = new Properties();
    props.put("bootstrap.servers", servers);
    // With auto commit off, nothing here commits offsets, so the start position is the group's
    // existing committed offset if there is one, otherwise the earliest offset.
    props.put("enable.auto.commit", "false");
    props.put("auto.offset.reset", "earliest");
    /* Consumer-groups */
    props.put("group.id", "consumer_group_1");
    /* Consumer-groups end */
    props.put("key.deserializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer");
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      List<TopicPartition> dataTopicAsList = Collections.singletonList(dataTopic);
      // assign takes the partition directly with no group rebalance, but group.id is still used to
      // look up the committed position.
      consumer.assign(dataTopicAsList);
      long position = consumer.position(dataTopic);
      OUT.println("Data Consumer position :: " + position);
      // The 20 ms wait returns whatever was fetched by then, which can be zero records on a first
      // poll.
      ConsumerRecords<byte[], byte[]> poll = consumer.poll(20);
      for (ConsumerRecord<byte[], byte[]> record : poll) {
      }
      OUT.println("Num records:  " + poll.count());
    }
  }

  public static void replicateMetaTopic(String servers) throws Exception {
    Properties props = new Properties();
    props.put("bootstrap.servers", servers);
    props.put("enable.auto.commit", "false");
    props.put("auto.offset.reset", "earliest");
    props.put("key.deserializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // No group.id is set, so no committed offset applies, and seekToBeginning sets the start
    // explicitly.
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      OUT.println("Consumer begin offset :: " + consumer.beginningOffsets(Collections.singletonList(metaTopic)));
      consumer.assign(Collections.singletonList(metaTopic));
      consumer.seekToBeginning(Collections.singletonList(metaTopic));
      OUT.println("Consumer position :: " + consumer.position(metaTopic));
      
      // A single 100 ms poll reads at most one fetch, so the printed count can be below the
      // partition's full size.
      ConsumerRecords<byte[], byte[]> poll = consumer.poll(100);
      try (KafkaProducer<Object, Object> producer = getProducer(BROKERS_DEST)) {
        for (ConsumerRecord<byte[], byte[]> record : poll) {
          
          byte[] key = record.key();
          if (key != null) {
            // readMessageKey also decodes group-metadata keys; the instanceof check keeps only
            // offset-commit keys for printing.
            Object keyObject = GroupMetadataManager.readMessageKey(ByteBuffer.wrap(key));
            if (keyObject != null && (keyObject instanceof OffsetKey)) {
              OffsetKey offsetKey = (OffsetKey) keyObject;
              
              byte[] value = record.key();
              value = record.value();
              // A null value is passed through as a null buffer, and String.valueOf turns a null
              // result into the text "null".
              String formattedValue = String.valueOf(GroupMetadataManager.readOffsetMessageValue(value == null ? null : ByteBuffer.wrap(value)));
              
              OUT.println("Key :: " + offsetKey);
              OUT.println("Val :: " + formattedValue);
            }
          }
          // Builds a record for the same topic name and partition number, carrying the raw key and
          // value bytes unchanged.
          ProducerRecord<Object, Object> record1 = new ProducerRecord<>(metaTopic.topic(), metaTopic.partition(), record.key(), record.value());
        }
        OUT.println("Num records:  " + poll.count());
      }
    }
  }
  
  public static void offsetUpdate() throws Exception{
    try (AdminClient srcClient = getAdminClient(BROKERS); AdminClient destClient = getAdminClient(BROKERS_DEST)) {
    // Both lookups ask for the same group's committed offsets per partition, so the two printed
    // maps can be compared entry by entry.
    final Map<TopicPartition, OffsetAndMetadata> map = srcClient.listConsumerGroupOffsets("consumer_group_1").partitionsToOffsetAndMetadata().get();
    OUT.println("Src Topic vs OffSetMeta :: " + map);
    final Map<TopicPartition, OffsetAndMetadata> mapDest  = destClient.listConsumerGroupOffsets("consumer_group_1").partitionsToOffsetAndMetadata().get();
    OUT.println("Dest Topic vs OffSetMeta :: " + mapDest);
    }
  }

  public static void produce(String servers) {
    try (KafkaProducer<Object, Object> producer = getProducer(servers)) {
      int count = 0;
      // Each record carries the loop index, converted by ByteUtil, as both key and value; count
      // counts send calls, not acknowledgements, and flush blocks until buffered records are sent.
      for (int i = 1; i <= 700; i++) {
        producer.send(new ProducerRecord<>(dataTopic.topic(), dataTopic.partition(), ByteUtil.getIntAsByteArray(i), ByteUtil.getIntAsByteArray(i)));
        ++count;
      }
      producer.flush();
      OUT.println("NumMsgs sent :: " + count);
    }
  }

  private static KafkaProducer<Object, Object> getProducer(String servers) {
    Properties props = new Properties();
    props.put("client.id", "__admin_client");
    props.put("bootstrap.servers", servers);
    // acks=all waits for every in-sync replica, and retries=0 means a failed send is not retried.
    props.put("acks", "all");
    props.put("retries", 0);
    props.put("batch.size", 16384);
    props.put("linger.ms", 1);
    // A 16384-byte batch, 1 ms linger and 33554432-byte (32 MiB) buffer; keys and values must be
    // byte[] for the byte-array serializers despite the Object type.
    props.put("buffer.memory", 33554432);
    props.put("key.serializer", ByteArraySerializer.class.getName());
    props.put("value.serializer", ByteArraySerializer.class.getName());
    return new KafkaProducer<>(props);
  }

  public static AdminClient getAdminClient(String servers) {
    // Only bootstrap.servers is set; every other admin setting keeps its default.
    AdminClient adminClient = AdminClient.create(Collections.singletonMap("bootstrap.servers", servers));
    return adminClient;
  }

  private static void createTopic(final String servers) throws Exception {
    String topic = "localtest";
    try (AdminClient adminClient = getAdminClient(servers)) {
      // Two partitions with replication factor 1; the get() on the result blocks and throws if
      // creation fails, for example when the topic already exists.
      NewTopic newTopic = new NewTopic(topic, Short.parseShort("2"), Short.parseShort("1"));
      CreateTopicsResult createTopicsResult = adminClient.createTopics(Collections.singleton(newTopic));
      createTopicsResult.values().get(topic).get();
      OUT.println("Topic :: " + topic + "  created.");
    }
  }
}
