package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.manager.kafka.MessageWrapper;
import com.zoho.logs.multimaster.udp.UDPParserManager;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class Syslog5424ParserTest {

	@Test
	void handleTransformationTurnsTheRecordIntoMessageAndMeta() throws Exception {
		MessageWrapper record = MessageWrapper.getInstance(
				"<14>1 2024-01-02T10:00:00Z host1 app 42 - [web@101 category=\"SAS_LOG\"] disk full".getBytes(StandardCharsets.UTF_8));
		long before = UDPParserManager.UDP_COUNT_STATS.containsKey(5) ? UDPParserManager.UDP_COUNT_STATS.get(5).get() : 0;
		new Syslog5424Parser().handleTransformation(null, record);
		assertEquals("disk full", record.getAsString().trim());
		assertEquals("2024-01-02T10:00:00Z", record.getMeta("timestamp"));
		assertEquals(1704189600000L, record.getMeta("timeinmillis"));
		assertEquals("SAS_LOG", record.getMeta("_zl_category"));
		assertEquals("host1", record.getMeta("hostname"));
		assertEquals("app", record.getMeta("appname"));
		assertEquals("42", record.getMeta("procid"));
		assertNull(record.getMeta("msgid"));
		assertEquals("14", record.getMeta("priority"));
		assertEquals(before + 1, UDPParserManager.UDP_COUNT_STATS.get(5).get());
	}
}
