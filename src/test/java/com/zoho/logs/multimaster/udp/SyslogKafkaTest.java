/*
 * Checks that a syslog line parsed on the producer side and sent through the Kafka message
 * receiver, with a MessageKey built from that parse, lands in its topic with the value unchanged
 * and the key fields readable at fixed offsets. It reuses the state and record helpers of
 * UDPParserManagerTest, pointed at the Kafka test broker.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.KafkaTestBroker;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.manager.kafka.KafkaConfUtil;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyslogKafkaTest {

	@Test
	void parsedSyslogReachesItsTopicWithTheSerializedKey() throws Exception {
		String bootstrap = KafkaTestBroker.bootstrapServers();
		// Loads the org 101 state with the test broker as its broker list, so the receiver sends
		// there.
		UDPParserManagerTest.loadState(bootstrap);
		String line = "<14>1 2024-01-02T10:00:00Z host1 app - - [web@101 logtype=\"app\" account=\"acc1\"] hello kafka";
		UDPMessageWrapper parsed = UDPParserManager.producerSideParsing(UDPParserManagerTest.record(line));
		// the key as SyslogWriter.write builds it; the topic is what the console would answer
		MessageKey key = new MessageKey(parsed.getOrgID(), parsed.getLogTypeID(), (short) parsed.getMsgFormat(), (short) 3,
				parsed.getServiceID(), parsed.getAccount(), parsed.getIP(), parsed.getMetaJson());
		TopicPartition topic = new TopicPartition("syslog-test", 0);
		KafkaConfUtil.getMessageReceiver().processData(null, key, parsed.getMessage(), topic, true, null);

		Map<String, Object> conf = Map.of("bootstrap.servers", bootstrap, "enable.auto.commit", false);
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(conf, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.assign(Collections.singletonList(topic));
			consumer.seekToBeginning(Collections.singletonList(topic));
			// A single poll of up to 20 s from the start of partition 0; the first record must be
			// this one, so the topic is expected to start empty.
			Iterator<ConsumerRecord<byte[], byte[]>> records = consumer.poll(Duration.ofSeconds(20)).iterator();
			assertTrue(records.hasNext());
			ConsumerRecord<byte[], byte[]> record = records.next();
			assertEquals(line, new String(record.value(), StandardCharsets.UTF_8));
			byte[] k = record.key();
			assertEquals(2, k[0]);
			// 101 is the org and 2 the id of log type app in STATE.
			assertEquals(101L, ByteUtil.getLong(k, 1));
			assertEquals(2L, ByteUtil.getLong(k, 9));
			assertEquals(3, ByteUtil.getShort(k, 17));
			// 11 is the SERVICE_ID of web in STATE.
			assertEquals(11L, ByteUtil.getLong(k, 19));
			assertEquals(4, ByteUtil.getShort(k, 27));
			assertEquals("acc1", ByteUtil.getStringStartingWithLength(k, 29));
			assertEquals("127.0.0.1", ByteUtil.getStringStartingWithLength(k, 37));
			JSONObject meta = new JSONObject(new String(ByteUtil.getByteArrayStartingWithLength(k, 50), StandardCharsets.UTF_8));
			// Parser id 5 is the one eachFormatIsRoutedByItsParser expects for an RFC 5424 line.
			assertEquals(5, meta.getInt("parserid"));
		}
	}
}
