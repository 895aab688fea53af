/*
 * Feeds single syslog lines through UDPParserManager.producerSideParsing after loading a fixed
 * state file, checking how each is routed to org, service, log type and parser, and how an
 * unmatched line is counted. STATE, loadState and record are package-visible so SyslogKafkaTest
 * can reuse them with a real broker.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.multimaster.stats.UDPCountStatsUpdaterTimerTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UDPParserManagerTest {

	/** The server's state file: org 101 with services web and fw, log types others and app, and devices. */
	static final String STATE = "{\"commonConf\":{\"brokerList\":[\"%s\"],\"datacenter_id\":1,"
			+ "\"kafka_producer_max_size_per_batch\":524288,\"kafka_producer_max_request_size\":2097152,"
			+ "\"kafka_producer_compression_type\":\"none\",\"kafka_producer_num_msg_per_batch\":1,"
			+ "\"cacheManagerTrack\":true,\"cacheManagerRecordStats\":true},"
			+ "\"101\":{\"orgName\":\"proj\",\"agentConf\":{\"web\":{\"SERVICE_ID\":11},\"fw\":{\"SERVICE_ID\":12}},"
			+ "\"serviceLogType\":{\"logTypes\":{\"others\":1,\"app\":2}},\"devices\":{\"fw\":\"FW1, host1\",\"web\":\"127.0.0.1\"}}}";

	/**
	 * The running place is set to MULTIMASTER before the conf is loaded; brokers fills the %s in
	 * STATE.
	 */
	static void loadState(String brokers) throws Exception {
		CommonUtil.setRunningPlace(CommonUtil.RunningPlace.MULTIMASTER);
		CommonMMOrServerConf.confObj.loadConf(new JSONObject(String.format(STATE, brokers)));
	}

	/** A queue record as the UDP reader writes it: sender IPv4, port, then the datagram. */
	static byte[] record(String line) {
		byte[] msg = line.getBytes(StandardCharsets.UTF_8);
		// 8 + msg.length fits exactly: four address bytes, a four-byte int port 514, then the
		// line.
		return ByteBuffer.allocate(8 + msg.length).put(new byte[] {127, 0, 0, 1}).putInt(514).put(msg).array();
	}

	@BeforeAll
	static void setUp() throws Exception {
		loadState("127.0.0.1:9092");
	}

	private static void assertParsed(String line, String service, long logTypeID, int parserID) throws Exception {
		UDPMessageWrapper parsed = UDPParserManager.producerSideParsing(record(line));
		assertEquals(101L, parsed.getOrgID());
		assertEquals(service, parsed.getService());
		assertEquals(logTypeID, parsed.getLogTypeID());
		assertEquals("127.0.0.1", parsed.getIP());
		assertEquals(parserID, parsed.getMetaJson().getInt("parserid"));
		assertEquals(line, new String(parsed.getMessage(), StandardCharsets.UTF_8));
	}

	@Test
	void eachFormatIsRoutedByItsParser() throws Exception {
		assertParsed("<14>1 2024-01-02T10:00:00Z host1 app - - [web@101 logtype=\"app\"] hello", "web", 2, 5);
		assertParsed("<34>Oct 11 22:14:15 host1 su: 'su root' failed", "fw", 1, 2);
		assertParsed("{\"logtype\":\"app\",\"msg\":\"hi\"}", "web", 2, 3);
		assertParsed("1700000000.123    150 127.0.0.5 TCP_MISS/200 1234 GET http://example.com/ - HIER_DIRECT/127.0.0.9 text/html", "web", 1, 4);
		assertParsed("<189>date=2024-01-02 time=10:00:00 devname=\"FW1\" type=\"traffic\" action=\"deny\"", "fw", 1, 1);
	}

	@Test
	void unmatchedLineIsCountedAsFailedByTheStatsTask() throws Exception {
		List<LogRecord> logged = new ArrayList<>();
		Logger logger = Logger.getLogger(UDPCountStatsUpdaterTimerTask.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The last assertion shows that a run leaves the count at 0, so this first run, before the
		// handler is attached, clears anything earlier tests left.
		UDPCountStatsUpdaterTimerTask.getInstance().run();
		logger.addHandler(handler);
		try {
			// Null means no parser took the line; the failure is recorded against the sender
			// address 127.0.0.1.
			assertNull(UDPParserManager.producerSideParsing(record("no format matches this")));
			UDPCountStatsUpdaterTimerTask.getInstance().run();
		} finally {
			logger.removeHandler(handler);
		}
		// The message is matched by its start because the values travel as parameters: index 0 is
		// the count, index 1 the per-address text with the count and the line.
		LogRecord failed = logged.stream().filter(r -> r.getMessage().startsWith("UDP failed packets count")).findFirst().get();
		assertEquals(1L, failed.getParameters()[0]);
		assertTrue(failed.getParameters()[1].toString().contains("127.0.0.1 --> [1,no format matches this]"));
		assertEquals(0L, UDPParserManager.getFailedPacketsCount().get("127.0.0.1").getCount().get());
	}
}
