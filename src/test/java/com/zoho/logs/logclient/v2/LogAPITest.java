/*
 * Drives the client end to end from a second class loader and checks what each transport delivers.
 * startServersAndClient starts Kafka, the LogServiceStub, and loopback TCP and UDP listeners
 * feeding two shared lists; it then writes config-2.json, which maps one log type to each
 * transport, writes logging.properties and builds clientLoader. Each test calls client, which
 * invokes a Client method by name in that loader, then polls the lists, the stub's received
 * folders or Kafka until its marker appears. Servers, lists and loader are static and shared by
 * all tests, so lookups filter by marker rather than by count.
 */
package com.zoho.logs.logclient.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.KafkaTestBroker;
import com.zoho.logs.common.config.ConfigException;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationListener;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;
import com.zoho.logs.stubs.logservice.LogServiceStub;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client as an application uses it: a logging.properties, LogAPI.log and LogAPI.metric*. The
 * agent's configuration is read once per class loader, so the client runs in a class loader of its
 * own ({@link Client}); the servers it talks to (log-service stand-in, Kafka, TCP, UDP) run here.
 */
class LogAPITest {

	@TempDir
	static Path dir;
	static LogServiceStub logService;
	static ServerSocket tcpServer;
	static DatagramSocket udpServer;
	static final List<String> TCP_RECEIVED = new CopyOnWriteArrayList<>();
	static final List<String> UDP_RECEIVED = new CopyOnWriteArrayList<>();
	static String kafka;
	/**
	 * Its parent is the platform loader, not the test loader, so the client classes are loaded a
	 * second time here and their static state is kept apart from this class's copies.
	 */
	static URLClassLoader clientLoader;

	@BeforeAll
	static void startServersAndClient() throws Exception {
		kafka = KafkaTestBroker.bootstrapServers();
		logService = new LogServiceStub(0, Files.createDirectories(dir.resolve("service")));
		// Backlog 50 on the loopback address; the reader below accepts a single connection only
		// and then stops.
		tcpServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		udpServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			// frames "<length> <payload>", back to back
			try (Socket s = tcpServer.accept(); InputStream in = s.getInputStream()) {
				// Reads the decimal length up to the space, then exactly that many bytes; for
				// example "5 hello" adds "hello". A read of -1 at a frame boundary ends the loop
				// and the thread.
				for (int c; (c = in.read()) != -1;) {
					StringBuilder length = new StringBuilder();
					for (; c != ' '; c = in.read()) {
						length.append((char) c);
					}
					TCP_RECEIVED.add(new String(in.readNBytes(Integer.parseInt(length.toString())), StandardCharsets.UTF_8));
				}
			}
			return null;
		});
		daemon(() -> {
			// 64 KiB is larger than any UDP payload, so no datagram is cut short; the buffer is
			// reused because each string is copied out before the next receive.
			byte[] buffer = new byte[65536];
			// Ends only when stopServers closes the socket and receive throws, which daemon
			// swallows.
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udpServer.receive(packet);
				UDP_RECEIVED.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
		});
		Path logs = Files.createDirectories(dir.resolve("logs/zlogs"));
		// One log type entry: its id, the single topic logs at partition 0, and the transport
		// override that routes it.
		String info = "\"logTypeID\":%d,\"topicInfo\":[{\"topic\":\"%s\",\"partition\":0}],\"logTypeSpecificTransportOverried\":\"%s\"";
		StringBuilder types = new StringBuilder();
		String[][] transports = { { "kafkalog", "KAFKA" }, { "kafkasync", "KAFKA_SYNC" }, { "disklog", "FILE_DISK" }, { "memlog", "FILE_MEMORY" },
				{ "httplog", "HTTP" }, { "tcplog", "TCP" }, { "udplog", "UDP" }, { "tcpdown", "TCP" }, { "metricbeat", "UDP" }, { "httpsync", "HTTP_SYNC" } };
		for (int i = 0; i < transports.length; i++) {
			// IDs run from 10 to 19 in array order, so kafkalog becomes
			// {"logTypeID":10,"topicInfo":[{"topic":"logs","partition":0}],"logTypeSpecificTransportOverried":"KAFKA"};
			// each entry ends in a comma, which the noisy entry appended after the loop closes
			// off.
			types.append(String.format("\"%s\":{" + info + "},", transports[i][0], 10 + i, "logs", transports[i][1]));
		}
		// noisy enables throttling with threshold 1 and multiplier 0 and goes over UDP;
		// logTypePastItsThresholdIsThrottled drives it.
		types.append("\"noisy\":{\"logTypeID\":30,\"throttlingEnabled\":true,\"throttlingThreshold\":1,\"throttlingMultiplier\":0,\"logTypeSpecificTransportOverried\":\"UDP\"}");
		// Written to logs/zlogs, inside the logs.directory set below; the Kafka overrides point at
		// the test broker and the UDP and TCP entries at the listeners started above.
		Files.writeString(logs.resolve("config-2.json"), "{\"orgName\":\"p1\",\"serviceName\":\"s1\",\"orgID\":7,\"serviceID\":9,"
				+ "\"kafkaProducerConfigOverrides\":{\"bootstrap.servers\":\"" + kafka + "\",\"buffer.memory\":1048576,\"batch.size\":16384,"
				+ "\"compression.type\":\"none\",\"max.request.size\":1048576},\"kafkaProducerMaxNumRecordPerBatchCount\":10,"
				+ "\"udpServerInfo\":{\"ip\":\"127.0.0.1\",\"port\":" + udpServer.getLocalPort() + "},"
				+ "\"tcpServerInfo\":{\"ip\":\"127.0.0.1\",\"port\":" + tcpServer.getLocalPort() + "},"
				+ "\"logTypeNameVsLogTypeInfo\":{" + types + "}}");
		Path props = dir.resolve("logging.properties");
		// The domain points at the stub's port and logs.directory at the folder holding
		// zlogs/config-2.json.
		Files.writeString(props, String.join("\n",
				"com.zoho.logs.config.project.name=p1",
				"com.zoho.logs.config.service.name=s1",
				"com.zoho.logs.config.zlogs.domain=http://127.0.0.1:" + logService.getPort(),
				"com.zoho.logs.config.authentication.mechanism=API_KEY",
				"com.zoho.logs.config.api.key=k1",
				"com.zoho.logs.config.dev.account.regex=.*",
				"com.zoho.logs.config.config.refresh=false",
				"com.zoho.logs.config.send.agent.logs=false",
				"com.zoho.logs.config.logtype.gc.enabled=false",
				"com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener",
				"com.zoho.logs.config.logs.directory=" + dir.resolve("logs")));
		URL propsUrl = props.toUri().toURL();
		// Only the name logging.properties is redirected, to the file written above; all other
		// resource names resolve from the class path as usual.
		clientLoader = new URLClassLoader(classPath(), ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL getResource(String name) {
				return "logging.properties".equals(name) ? propsUrl : super.getResource(name);
			}
		};
	}

	@AfterAll
	static void stopServers() throws Exception {
		logService.stop();
		tcpServer.close();
		udpServer.close();
	}

	@Test
	void recordsReachKafkaWithTheirMandatoryFields() throws Throwable {
		client("log", "kafkalog", "k-async");
		client("log", "kafkasync", "k-sync");
		Properties config = new Properties();
		config.put("bootstrap.servers", kafka);
		config.put("group.id", "logapitest");
		config.put("auto.offset.reset", "earliest");
		List<String> values = new ArrayList<>();
		// A fresh group id with auto.offset.reset earliest reads topic logs from its start, so
		// records produced before the subscription are still seen.
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(config, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.subscribe(List.of("logs"));
			long end = System.currentTimeMillis() + 60_000;
			// Polls for up to 60 seconds until two values carry a marker starting with k-; records
			// from other tests on the same topic are collected too, and find picks out the right
			// two.
			while (System.currentTimeMillis() < end && values.stream().filter(v -> v.contains("\"marker\":\"k-")).count() < 2) {
				for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
					// The first key byte must be 2.
					assertEquals(2, record.key()[0], "MessageKey version");
					values.add(new String(record.value(), StandardCharsets.UTF_8));
				}
			}
		}
		assertMandatoryFields(find(values, "k-async"), "kafkalog");
		assertMandatoryFields(find(values, "k-sync"), "kafkasync");
	}

	@Test
	void recordsReachHttpAndUdpListeners() throws Throwable {
		client("log", "httplog", "h1");
		client("log", "udplog", "u1");
		assertMandatoryFields(waitFor(UDP_RECEIVED, "u1"), "udplog");
		String posted = waitFor(() -> received("httplogs"), "h1");
		assertTrue(posted.contains("\"path\":\"/httplogapiByApiKey\""), posted);
		// The stub stores the posted body as an escaped JSON string inside its record, so escaped
		// quotes are turned back into plain quotes before the field checks.
		assertMandatoryFields(posted.replace("\\\"", "\""), "httplog");
	}

	@Test
	void httpSyncRecordsReachTheHttpListener() throws Throwable {
		client("log", "httpsync", "hs1");
		// the target posts what it holds at the first send after its 5-second rotation trigger
		Thread.sleep(6_000);
		client("log", "httpsync", "hs2");
		// hs2 only triggers the post after the wait, so the test waits for hs1.
		assertMandatoryFields(waitFor(() -> received("httplogs"), "hs1").replace("\\\"", "\""), "httpsync");
	}

	@Test
	void tcpTargetThenFailOverToDiskWhenItsServerIsDown() throws Throwable {
		client("log", "tcplog", "t1");
		assertMandatoryFields(waitFor(TCP_RECEIVED, "t1"), "tcplog");

		// Closes the shared listener, so nothing listens on the TCP port for tcpdown, a second log
		// type on the TCP transport; its record must then reach the log service as an upload.
		tcpServer.close();
		client("log", "tcpdown", "down1");
		// Clears the client's existing sources; the test relies on this to push what each file
		// target holds to the log service, where uploaded waits for it.
		client("rotateAll");
		assertMandatoryFields(uploaded("tcpdown", "down1"), "tcpdown");
	}

	@Test
	void fileTargetsWriteRotateAndUploadToTheLogService() throws Throwable {
		client("log", "disklog", "d1");
		client("log", "memlog", "m1");
		client("rotateAll");
		assertMandatoryFields(uploaded("memlog", "m1"), "memlog");
		assertMandatoryFields(uploaded("disklog", "d1"), "disklog");
	}

	@Test
	void metricIsCountedAndSentAsMetricbeat() throws Throwable {
		// Counts 2 and then 3 under the same group and name tags, so the metric sent over UDP as
		// metricbeat must report a count of 5.
		client("countAndSendMetric");
		String record = waitFor(UDP_RECEIVED, "\"group\":\"logapitest\"");
		assertMandatoryFields(record, "metricbeat");
		assertTrue(record.contains("\"count\":5"), record);
	}

	@Test
	void logTypePastItsThresholdIsThrottled() throws Throwable {
		assertTrue((Boolean) client("throttle", "noisy"));
	}

	@Test
	void localLoggingFileStartsWithTheHeaderOfItsLogType() throws Throwable {
		client("log", "application", "local1");
		// Named project-service-logtype followed by index 0 and .txt, directly under
		// logs.directory.
		Path file = dir.resolve("logs/p1-s1-application0.txt");
		// A file that does not exist yet counts as no lines, so waitFor keeps polling instead of
		// failing on the read.
		String line = waitFor(() -> Files.exists(file) ? Files.readAllLines(file) : List.of(), "local1");
		assertEquals("_ZL_TIMESTAMP LEVEL THREAD_ID LOGGER_NAME CLASS_NAME METHOD LINE_NO REQ_ID MESSAGE THROWABLE _CUSTOM_FIELDS", Files.readAllLines(file).get(0));
		assertTrue(line.contains("marker=local1"), line);
	}

	@Test
	void levelChangeSetBackThenEndedEarlyKeepsTheLevel() throws Throwable {
		client("log", "udplog", "level1");
		// The level INFO set by the second, newer request must survive the third one, which has a
		// duration of -1.
		assertEquals("INFO", client("changeLevelBackAndEndEarly", "logapitest.level"));
	}

	@Test
	void configurationWithoutProjectNameIsRefused() {
		// Built directly in this loader: the map has service.name and the listener but no
		// project.name, so construction must fail with a message naming that key.
		ConfigException e = assertThrows(ConfigException.class, () -> new AgentConfig(Map.of("com.zoho.logs.config.service.name", "s1",
				"com.zoho.logs.config.log.listener.truncate", "com.zoho.logs.logclient.v2.listener.NoOPLogListener")));
		assertTrue(e.getMessage().contains("project.name"), e.getMessage());
	}

	/** Runs in the client's own class loader: the application side. */
	public static class Client {

		public static void log(String logType, String marker) throws Exception {
			// LogAPI.log returns whether the record was taken, so a refusal fails this assertion
			// inside the client loader, and client rethrows it to JUnit.
			assertTrue(LogAPI.log(logType, new ZLMap().put("marker", marker).put("message", "hello " + marker)));
		}

		public static void rotateAll() {
			com.zoho.logs.logclient.v2.config.AgentConfigManager.clearExistingSources();
		}

		public static void countAndSendMetric() throws Exception {
			// Same tag map both times, so the two counts add up to a single total.
			LogAPI.metricCount(Map.of("group", "logapitest", "name", "hits"), 2);
			LogAPI.metricCount(Map.of("group", "logapitest", "name", "hits"), 3);
			LogAPI.sendMetrics();
		}

		/** Requests as the server sends them: a change, a newer one back to the old level, then an early end (-1). */
		public static String changeLevelBackAndEndEarly(String loggerName) {
			// java.util.logging comes from the platform loader, so this logger is the same one the
			// rest of the JVM sees under this name.
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger(loggerName);
			logger.setLevel(java.util.logging.Level.INFO);
			long now = System.currentTimeMillis();
			// Timestamps now-2, now-1 and now order the three requests from oldest to newest: FINE
			// for 60 seconds, then INFO for 60 seconds, then FINE with -1.
			LogLevelModificationListener.modiyLogLevel(LoggingFrameWork.JUL, loggerName, "FINE", 60_000, now - 2);
			LogLevelModificationListener.modiyLogLevel(LoggingFrameWork.JUL, loggerName, "INFO", 60_000, now - 1);
			LogLevelModificationListener.modiyLogLevel(LoggingFrameWork.JUL, loggerName, "FINE", -1, now);
			return String.valueOf(logger.getLevel());
		}

		/** Marks the throttler as started long ago, so its next tick may engage. */
		public static boolean throttle(String logType) throws Exception {
			LogAPI.log(logType, new ZLMap().put("marker", "first"));
			com.zoho.logs.logclient.v2.throttling.EWMALogThrottler throttler = com.zoho.logs.logclient.v2.throttling.EWMALogThrottler.getThrottler(logType);
			throttler.setInitializedTime(0);
			long end = System.currentTimeMillis() + 20_000;
			// Logs a burst record every 20 ms, for at most 20 seconds, until the throttler reports
			// that it is engaged.
			while (!throttler.isThrottlingEngaged() && System.currentTimeMillis() < end) {
				LogAPI.log(logType, new ZLMap().put("marker", "burst"));
				Thread.sleep(20);
			}
			// True only if throttling engaged and a record logged after that is refused.
			return throttler.isThrottlingEngaged() && !LogAPI.log(logType, new ZLMap().put("marker", "dropped"));
		}
	}

	/**
	 * Runs a Client method by name inside clientLoader; Client is loaded and initialised there, so
	 * it binds to the client loader's copies of the client classes.
	 */
	private static Object client(String method, Object... args) throws Throwable {
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		// The context loader is switched for the call, so lookups made through it use
		// clientLoader; finally restores the caller's loader even when the call throws.
		Thread.currentThread().setContextClassLoader(clientLoader);
		try {
			// Matched by name only, so the first public method with that name wins, and args are
			// passed as given.
			for (Method m : Class.forName(Client.class.getName(), true, clientLoader).getMethods()) {
				if (m.getName().equals(method)) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the client's own assertion error or exception
			// reaches JUnit unchanged.
			throw e.getCause();
		} finally {
			Thread.currentThread().setContextClassLoader(own);
		}
	}

	/**
	 * Takes the test loader's URLs when it is a URLClassLoader, plus every java.class.path entry,
	 * so the client loader can load the same classes.
	 */
	private static URL[] classPath() throws Exception {
		List<URL> urls = new ArrayList<>();
		if (LogAPITest.class.getClassLoader() instanceof URLClassLoader) {
			urls.addAll(List.of(((URLClassLoader) LogAPITest.class.getClassLoader()).getURLs()));
		}
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		return urls.toArray(new URL[0]);
	}

	/**
	 * Reads every file the stub stored under service/received/<kind>; a missing folder means
	 * nothing arrived yet and gives an empty list.
	 */
	private static List<String> received(String kind) throws Exception {
		Path folder = dir.resolve("service/received").resolve(kind);
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		List<String> records = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				records.add(Files.readString(file));
			}
		}
		return records;
	}

	/** The body of the file uploaded for a log type: records of a 4-byte length and the JSON. */
	private static String uploaded(String logType, String marker) throws Exception {
		// Waits for a stored upload whose record lists the log type, then takes its bodyBase64
		// value with a regex and decodes it as UTF-8; on a single-line record the greedy leading
		// .* captures the last bodyBase64 value.
		String stored = waitFor(() -> received("uploads"), "\"logtype\":[\"" + logType + "\"]");
		String body = new String(Base64.getDecoder().decode(stored.replaceAll(".*\"bodyBase64\":\"([^\"]*)\".*", "$1")), StandardCharsets.UTF_8);
		assertTrue(body.contains("\"marker\":\"" + marker + "\""), body);
		return body;
	}

	private static String waitFor(List<String> received, String text) throws Exception {
		// The lists are CopyOnWriteArrayLists filled by the listener threads, so returning the
		// same reference each round still sees new arrivals.
		return waitFor(() -> received, text);
	}

	/**
	 * Calls the source again every 200 ms for up to 90 seconds and returns the first item
	 * containing text; if none turns up, it fails with an AssertionError.
	 */
	private static String waitFor(Callable<List<String>> source, String text) throws Exception {
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			for (String item : source.call()) {
				if (item.contains(text)) {
					return item;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("Nothing received with " + text);
	}

	private static String find(List<String> values, String marker) {
		// Matches the exact "marker":"<marker>" pair, so k-sync and k-async never match each
		// other.
		return values.stream().filter(v -> v.contains("\"marker\":\"" + marker + "\"")).findFirst().orElseThrow(() -> new AssertionError("no record " + marker + " in " + values));
	}

	private static void assertMandatoryFields(String record, String logType) {
		// Substring checks only: the timestamps, account, host and process id need only their
		// keys, while org, service and log type must have exact values.
		for (String field : new String[] { "\"_zl_timestamp\":", "\"_zl_received_time\":", "\"account\":", "\"_zl_host\":", "\"_zl_process_id\":",
				"\"orgname\":\"p1\"", "\"service\":\"s1\"", "\"logtype\":\"" + logType + "\"" }) {
			assertTrue(record.contains(field), field + " missing in " + record);
		}
	}

	private static void daemon(Callable<Void> task) {
		// Runs a listener loop on its own thread; as a daemon, a thread blocked in accept or
		// receive does not keep the JVM alive.
		Thread thread = new Thread(() -> {
			try {
				task.call();
			} catch (Exception ignored) {
				// the socket was closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
