/*
 * Sends one record through the multi-master LogManager path with a kafka writer and reads it back
 * from the broker. The test sets the running place, loads a common Kafka configuration plus org
 * 101 with service kafkasvc and log type app, writes a partition file naming topic mmtcp for that
 * org and service, serves it with a LogServiceStub used as the console, and registers a LogManager
 * from a yaml with one kafka writer. A consumer assigned to partition 0 of mmtcp then checks the
 * record's value and the three ids in its key.
 */
package com.zoho.logs.manager;

import com.zoho.logs.KafkaTestBroker;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.RoundRobinBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.retry.RetryController;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;
import com.zoho.logs.stubs.logservice.LogServiceStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A record logged to a LogManager of the multi-master server whose writer is "kafka" reaches the topic the
 * console names for its service, keyed by org, log type and service. A class of its own: the Kafka
 * configuration is chosen once per JVM by the running place.
 */
class KafkaWriterPipelineTest {

	@TempDir
	static Path dir;

	@Test
	void kafkaWriterThroughRoundRobinExecutorProducesToTheServiceTopic() throws Exception {
		String bootstrap = KafkaTestBroker.bootstrapServers();
		CommonUtil.setRunningPlace(CommonUtil.RunningPlace.MULTIMASTER);
		// Org 101 maps service kafkasvc to SERVICE_ID 11 and log type app to 2; these are the ids
		// the key check below expects.
		CommonMMOrServerConf.confObj.loadConf(new JSONObject("{\"commonConf\":{\"brokerList\":[\"" + bootstrap + "\"],\"datacenter_id\":1,"
				+ "\"kafka_producer_max_size_per_batch\":524288,\"kafka_producer_max_request_size\":2097152,\"kafka_producer_compression_type\":\"none\","
				+ "\"kafka_producer_num_msg_per_batch\":1,\"cacheManagerTrack\":true,\"cacheManagerRecordStats\":true},"
				+ "\"101\":{\"orgName\":\"proj\",\"agentConf\":{\"kafkasvc\":{\"SERVICE_ID\":11}},\"serviceLogType\":{\"logTypes\":{\"app\":2}}}}"));
		Files.createDirectories(dir.resolve("console/partition/101"));
		// Stored as console/partition/<org>/<service id>.json and names topic mmtcp at partition
		// 0, the partition the consumer reads below.
		Files.write(dir.resolve("console/partition/101/11.json"), "{\"topic\":\"mmtcp\",\"partition\":0}".getBytes(StandardCharsets.UTF_8));
		LogServiceStub console = new LogServiceStub(0, dir.resolve("console"));
		// The console URL is the stub's free port, from which the partition file above is served.
		ServiceConfigurations.setConsoleUrl("http://127.0.0.1:" + console.getPort());
		// as the server's logging.properties: ISCSignature.enable=false
		AgentConf.setIsISCSignatureNeeded(false);
		RetryController.init(1, 2);
		Path yaml = dir.resolve("logmanager.yaml");
		Files.write(yaml, "app:\n  writer1:\n    type: kafka\n".getBytes(StandardCharsets.UTF_8));
		LogManagerWriterDelegator delegator = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance();
		delegator.init(new RoundRobinBasedLMWriterFactoryImpl(0, 2, delegator));
		LogHeaderConf header = new LogHeaderConf();
		header.setServiceName("kafkasvc");
		header.setAppIpAddress("127.0.0.1");
		header.setAccount("acc");
		header.setLogType("app");
		header.setOrgId("101");
		header.setLogFormat(FormatAPI.FORMAT.JSON);
		LogManagerProperties properties = new LogManagerProperties();
		properties.setLogManagerConfPath(yaml.toString());
		// handleTCPConnection returns the registered LogManager; the record is logged as the raw
		// bytes of a JSON text.
		delegator.handleTCPConnection("app", header, properties).log("{\"msg\":\"to kafka\"}".getBytes(StandardCharsets.UTF_8));

		TopicPartition topic = new TopicPartition("mmtcp", 0);
		// No group id and auto commit off: the consumer uses assign and seekToBeginning instead of
		// a subscription, so it reads the partition from its start and stores no offsets.
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", bootstrap, "enable.auto.commit", false),
				new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.assign(Collections.singletonList(topic));
			consumer.seekToBeginning(Collections.singletonList(topic));
			long end = System.currentTimeMillis() + 30000;
			ConsumerRecord<byte[], byte[]> record = null;
			// Polls one second at a time for up to 30 seconds; if no non-empty record arrives,
			// record stays null and the value check below throws.
			while (record == null && System.currentTimeMillis() < end) {
				for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofSeconds(1))) {
					// skips the empty record of the writer's ping on open
					if (record == null && r.value().length > 0) {
						record = r;
					}
				}
			}
			assertEquals("{\"msg\":\"to kafka\"}", new String(record.value(), StandardCharsets.UTF_8));
			// The key holds three 8-byte longs at offsets 1, 9 and 19: org 101, log type 2 and
			// service 11; bytes 0, 17 and 18 are not checked.
			assertEquals(List.of(101L, 2L, 11L), List.of(ByteUtil.getLong(record.key(), 1), ByteUtil.getLong(record.key(), 9), ByteUtil.getLong(record.key(), 19)));
		} finally {
			// Stops the stub even when an assertion fails.
			console.stop();
		}
	}
}
