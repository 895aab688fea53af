/*
 * Runs the multi-master log server as a child JVM against a temporary copy of the shipped server
 * folder and checks it end to end from outside. start builds that copy and points its config at a
 * Kafka test broker, a LogServiceStub and an in-process upload listener. It also seeds files and a
 * queue backlog for the timers, then launches ShortTimers and waits for the listener's log line.
 * The tests drive that shared child over TCP, UDP, TLS and HTTP, then read the results back from
 * Kafka, the stub's received folders, the state file and server.log. Two tests launch their own
 * short-lived child on a separate copy.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.KafkaTestBroker;
import com.zoho.logs.common.util.safewrapper.IOUtilSecureWrapper;
import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapQueueMonitorTimerTask;
import com.zoho.logs.manager.queue.mmap.MMapQueueWriteFlushTimerTask;
import com.zoho.logs.manager.upload.FileUploadTimerTask;
import com.zoho.logs.multimaster.stats.MMServiceMetaDataCollectorTimerTask;
import com.zoho.logs.multimaster.stats.UDPCountStatsUpdaterTimerTask;
import com.zoho.logs.multimaster.util.MMFileAccessVerifyRegistrar;
import com.zoho.logs.multimaster.util.MMLogTimer;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;
import com.zoho.logs.stubs.logservice.LogServiceStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the server's main in a child JVM from a copy of the shipped server folder (server/), with Kafka, the
 * log-service stand-in and a log server for the failed-file upload on 127.0.0.1.
 */
class MultiMasterLogServerTest {

	/**
	 * An RFC 5424 line whose structured data names service web, org 1001 and log type syslog; it
	 * ends with a space so each use appends its own word, such as "backlog" or "tcp".
	 */
	private static final String SYSLOG = "<14>1 2024-01-02T10:00:00Z host1 app - - [web@1001 logtype=\"syslog\"] over ";

	/**
	 * Shared by every test because the field is static; the main child works in
	 * root/server/multimaster/conf, so its relative ../data and ../mmapqueue land under
	 * root/server/multimaster.
	 */
	@TempDir
	static Path root;
	private static Path conf;
	/**
	 * The stub's copy of the shipped stubs/data folder; received looks in its received subfolders
	 * for what the child sent to the stub.
	 */
	private static Path data;
	private static LogServiceStub stub;
	private static Process server;
	/**
	 * The child's TCP syslog port; freePorts also keeps tcpPort + 1 and tcpPort + 2 free, where
	 * the tests reach HTTP and TLS.
	 */
	private static int tcpPort;
	private static int udpPort;
	/**
	 * Filled by the upload listener thread while a test reads it, hence the synchronized list; it
	 * holds each uploaded data line with its marker byte stripped.
	 */
	private static final List<String> uploaded = Collections.synchronizedList(new ArrayList<>());

	/** The server's main, then its timer tasks once more, 5 s after the start and every 10 s instead of minutes or hours. */
	public static class ShortTimers {
		/**
		 * This runs in the child JVM, so the task objects come from getInstance inside that
		 * process; each is put on the timer named "short" with a first run after 5,000 ms and then
		 * every 10,000 ms, so timersDoTheirWorkOnce sees their effects within its 30 to 60 s
		 * waits.
		 */
		public static void main(String[] args) throws Exception {
			MultiMasterLogServer.main(args);
			java.util.TimerTask[] tasks = {FileUploadTimerTask.getInstance(null), MMServiceMetaDataCollectorTimerTask.getInstance(),
					MMDataRemoverTimerTask.getInstance(), MMMetricsDataUpdater.getInstance(), MMLogTypeSpecificDataCleanerTimerTask.getInstance(),
					UDPCountStatsUpdaterTimerTask.getInstance(), MMapQueueMonitorTimerTask.getInstance(), MMapQueueWriteFlushTimerTask.getInstance()};
			for (java.util.TimerTask task : tasks) {
				MMLogTimer.getInstance("short").schedule(task, 5000, 10000L);
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The broker address is needed first, since it is written into the stub's commonConf.json
		// and the server's state file before either is read.
		String bootstrap = KafkaTestBroker.bootstrapServers();
		// Port 0 takes any free loopback port with a backlog of 5; that port is written into
		// logmanager.yaml below, so the child uploads its failed files here.
		ServerSocket logServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		acceptUploads(logServer);
		conf = layout(root.resolve("server"));
		// the stand-in's shipped data folder, the org renamed to see the console sync
		data = copy(shipped().resolve("stubs/data"), root.resolve("console"));
		// Replacing project1 with fromconsole gives consoleSyncWritesTheStateFile a value that can
		// only reach the state file through the console sync.
		edit(data.resolve("serviceconfigurations/1001.json"), Map.of("project1", "fromconsole"));
		edit(data.resolve("serviceconfigurations/commonConf.json"), Map.of("127.0.0.1:9092", bootstrap));
		edit(root.resolve("server/statefile/statefile.json"), Map.of("127.0.0.1:9092", bootstrap));
		// Port 0 lets the stub pick its own port; stub.getPort() is read afterwards to replace
		// 8090 in the server's config.
		stub = new LogServiceStub(0, data);

		// Both come from freePorts, but only the TCP port needs its two neighbours; udpPort is
		// just another free port.
		tcpPort = freePorts();
		udpPort = freePorts();
		// edit fails the setup if any of these shipped values is missing. TLS is switched on so
		// the handshake test finds a listener at tcpPort + 2, and the optimum disk usage is set to
		// 0 for the disk cleaner run that timersDoTheirWorkOnce checks.
		edit(conf.resolve("multimaster/logconf.yaml"), Map.of("port: 10000", "port: " + tcpPort, "udpPort: 5140", "udpPort: " + udpPort,
				"ssl_enabled: false", "ssl_enabled: true", "8090", String.valueOf(stub.getPort()), "optimum_disk_usage_percentage: 85", "optimum_disk_usage_percentage: 0"));
		edit(conf.resolve("multimaster/logmanager.yaml"), Map.of("port: 10100", "port: " + logServer.getLocalPort()));
		// the flush task tells of its run at INFO only when a flush took a millisecond or more
		edit(conf.resolve("logging.properties"), Map.of("ConsoleHandler.level=INFO", "ConsoleHandler.level=FINE\n" + MMapQueueWriteFlushTimerTask.class.getName() + ".level=FINE",
				"8090", String.valueOf(stub.getPort())));
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA", "-alias", "server",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", conf.resolve("multimaster/server.p12").toString(), "-storepass", "changeit").start();
		assertEquals(0, keytool.waitFor());

		// what the timers work on: a failed-over file, a dated folder older than the cleanup days and one
		// older than the disk cleaner's initial level
		Path failed = write(conf.resolve("../data/failedlogs/web/2020/01/01/00/syslog_127.0.0.1_acc_1001.log"), "first\nsecond\n");
		// Backdated by 7,200,000 ms, which is two hours; timersDoTheirWorkOnce expects this file
		// to be uploaded and removed.
		failed.toFile().setLastModified(System.currentTimeMillis() - 7200000L);
		write(conf.resolve("../data/logs/web/2020/01/01/00/syslog_127.0.0.1_acc_1001.log"), "old");
		// 5 × 86,400,000 ms is five days; the yyyy/MM/dd form matches the dated folder layout, so
		// with hour folder 10 the file sits at logs/web/<that date>/10.
		String fiveDaysAgo = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 5 * 86400000L));
		write(conf.resolve("../data/logs/web/" + fiveDaysAgo + "/10/syslog_127.0.0.1_acc_1001.log"), "older than the initial level");

		// a record left in the syslog queue by an earlier run, replayed at the start
		QueueManager.setQueueDir(conf.resolve("../mmapqueue").normalize().toString());
		// The registrar is set up before an IOUtilSecureWrapper is built on its MMAP_QUEUE_DIR key
		// and handed to QueueManager for the queue folder.
		MMFileAccessVerifyRegistrar.register();
		QueueManager.setQueueDirIOWrapper(new IOUtilSecureWrapper(MMFileAccessVerifyRegistrar.MMFileAccessVerifyKey.MMAP_QUEUE_DIR));
		byte[] backlog = (SYSLOG + "backlog").getBytes(StandardCharsets.UTF_8);
		AbstractMMapQueue queue = QueueManager.getMMapQueue("-1");
		queue.offer("1".getBytes(StandardCharsets.UTF_8), ByteBuffer.allocate(8 + backlog.length).put(new byte[] {127, 0, 0, 1}).putInt(5140).put(backlog).array());
		// Flushed before the child starts, so the record is already in the queue files when the
		// child opens them.
		queue.flush(true);

		// ShortTimers runs the real main and then adds its schedules; output goes to server.log,
		// which waitFor reads for up to 60 s until the syslog listener reports that it is
		// listening.
		server = child(ShortTimers.class.getName(), root.resolve("server.log"));
		waitFor(() -> read(root.resolve("server.log")).contains("SysLogServer Started Listening"), 60);
	}

	@AfterAll
	static void stop() {
		// The guards cover a start that failed before the child or the stub was made;
		// destroyForcibly does not wait for the child to exit.
		if (server != null) {
			server.destroyForcibly();
		}
		if (stub != null) {
			stub.stop();
		}
	}

	@Test
	void listensAndSyslogOverTcpAndUdpReachesKafka() throws Exception {
		// A plain connect proves the TCP listener is up before the TLS and data checks.
		assertTrue(connects(tcpPort));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(conf.resolve("multimaster/server.p12").toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		// A trust manager built from the generated key store accepts the server's self-signed
		// certificate; no key managers are given, since the client shows no certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// Opening, handshaking and closing is the whole check; the handshake throws if the port
		// has no TLS listener or serves a different certificate.
		try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", tcpPort + 2)) {
			socket.startHandshake();
		}
		// The backlog line from start goes to the same topic, so it is expected alongside the ten
		// new lines from five formats sent over both transports.
		List<String> expected = new ArrayList<>(List.of(SYSLOG + "backlog"));
		try (Socket socket = new Socket("127.0.0.1", tcpPort); OutputStream out = socket.getOutputStream();
				DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// RFC 5424 names its project and service; the others are routed by the device map of the stand-in's org
			for (String line : new String[] {SYSLOG + "%s", "<14>Jan  2 10:00:00 host1 app: rfc3164 %s", "{\"message\":\"json %s\"}",
					"1700000000.123    150 10.0.0.5 TCP_MISS/200 1234 GET http://example.com/%s - HIER_DIRECT/10.0.0.9 text/html", "date=2024-01-02 devname=\"fw1\" msg=\"%s\""}) {
				// Each TCP message is framed as its byte length in decimal, a space, then the
				// bytes, so "hello world!" goes out as "12 hello world!"; over UDP each line is
				// its own datagram with no framing.
				byte[] tcp = String.format(line, "tcp").getBytes(StandardCharsets.UTF_8);
				out.write((tcp.length + " ").getBytes(StandardCharsets.UTF_8));
				out.write(tcp);
				byte[] datagram = String.format(line, "udp").getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), udpPort));
				expected.addAll(List.of(String.format(line, "tcp"), String.format(line, "udp")));
			}
			out.flush();
			// Half a second for the child to take the bytes before the sockets close.
			Thread.sleep(500);
		}
		List<String> received = new ArrayList<>();
		// Only partition 0 of mmsyslog is read, from its start, so records from other tests may be
		// there too; containsAll ignores those and the order.
		TopicPartition topic = new TopicPartition("mmsyslog", 0);
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", KafkaTestBroker.bootstrapServers(), "enable.auto.commit", false),
				new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.assign(Collections.singletonList(topic));
			consumer.seekToBeginning(Collections.singletonList(topic));
			long end = System.currentTimeMillis() + 60000;
			// Polls one second at a time until every expected line is seen or 60 s pass; the
			// assertion after the loop prints what did arrive.
			while (!received.containsAll(expected) && System.currentTimeMillis() < end) {
				for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
					received.add(new String(record.value(), StandardCharsets.UTF_8));
				}
			}
		}
		assertTrue(received.containsAll(expected), received.toString());
		// the backlog went out with the state file loaded, not after a retry
		assertTrue(!read(root.resolve("server.log")).contains("KAFKA_CONF_NOT_AVAILABLE"));
	}

	@Test
	void eachHttpPathAnswers() throws Exception {
		// Every path must answer 200 with a body longer than one character; the queries use the
		// stub's org 1001, the queue -1 seeded in start, and threshold 0.
		for (String path : new String[] {"/queuestats?threshold=0", "/logmanagerstats", "/logserverstats", "/metrics?level=ORG", "/sourcetypemetrics",
				"/kafkametrics?dcid=1&type=PRODUCERDELAY", "/producerdelaymetrics", "/teststats", "/clearteststats",
				"/myconfigurations?servicename=web&orgid=1001&agentversion=2", "/logserverdetails?servicename=web", "/multimasterdetails",
				"/queuemeta?queue=-1"}) {
			// HTTP runs on tcpPort + 1, the neighbour that freePorts kept free.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + (tcpPort + 1) + path).openConnection();
			assertEquals(200, connection.getResponseCode(), path);
			assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).length() > 1, path);
		}
		// a read-out without a queue opens none
		HttpURLConnection queueMeta = (HttpURLConnection) new URL("http://127.0.0.1:" + (tcpPort + 1) + "/queuemeta").openConnection();
		assertEquals(200, queueMeta.getResponseCode());
		// The check looks for the folder a null queue name would give under conf/../mmapqueue.
		assertTrue(!Files.exists(conf.resolve("../mmapqueue/null")));
	}

	@Test
	void aProbeDatagramIsCountedAndTheServerStaysUp() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The /teststats read-out is expected to hold this payload followed by a colon and the
			// receiving UDP port.
			byte[] probe = "Domain Test:probe1".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), udpPort));
		}
		URL stats = new URL("http://127.0.0.1:" + (tcpPort + 1) + "/teststats");
		waitFor(() -> {
			// Any failed request counts as not yet, so the poll retries every 200 ms until 30 s
			// pass.
			try (java.io.InputStream in = stats.openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Domain Test:probe1:" + udpPort);
			} catch (Exception e) {
				return false;
			}
		}, 30);
		// The two-second pause gives a failure after the datagram time to show as a dead child
		// before isAlive is checked.
		Thread.sleep(2000);
		assertTrue(server.isAlive());
	}

	@Test
	void consoleSyncWritesTheStateFile() throws Exception {
		// start pointed this state file at the test broker; the child rewrites it from the stub's
		// console data, which carries fromconsole in place of project1.
		Path state = root.resolve("server/statefile/statefile.json");
		waitFor(() -> read(state).contains("fromconsole"), 30);
		// The rewrite must keep the commonConf section, not just the org data.
		assertTrue(read(state).contains("\"commonConf\""));
	}

	@Test
	void timersDoTheirWorkOnce() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// format counts are marked on the consumer side (Syslog5424Parser.handleTransformation); the server counts what no parser takes
			byte[] udp = "no format matches this".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(udp, udp.length, InetAddress.getLoopbackAddress(), udpPort));
		}
		// a JSON record over TCP marks the MM metrics with its received time
		try (Socket socket = new Socket("127.0.0.1", tcpPort); OutputStream out = socket.getOutputStream()) {
			// The length prefix counts UTF-8 bytes, the same framing as the Kafka test above.
			byte[] json = ("{\"_zl_received_time\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8);
			out.write((json.length + " ").getBytes(StandardCharsets.UTF_8));
			out.write(json);
		}
		// The upload counts as done once the failed file is gone; its two lines arrive as two data
		// frames, so uploaded must be exactly first then second.
		waitFor(() -> !Files.exists(conf.resolve("../data/failedlogs/web/2020/01/01/00/syslog_127.0.0.1_acc_1001.log")), 60);
		assertEquals(List.of("first", "second"), uploaded);
		// The stub stores what it receives under received/<kind>, so these folders show that the
		// metadata collector and the metrics updater each sent at least once.
		waitFor(() -> received("multimasterdetails") && received("mmmetrics"), 30);
		// The whole 2020 tree is older than the cleanup days, so the test waits for the folder to
		// go, not just the file.
		waitFor(() -> !Files.exists(conf.resolve("../data/logs/web/2020")), 30);
		String fiveDaysAgo = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 5 * 86400000L));
		// The five-day-old file is the disk cleaner's target.
		waitFor(() -> !Files.exists(conf.resolve("../data/logs/web/" + fiveDaysAgo + "/10/syslog_127.0.0.1_acc_1001.log")), 30);
		// These lines show that the stats task counted the one unmatched datagram and that the
		// queue monitor and flush tasks ran; the flush task's line appears only because start set
		// its logger to FINE.
		waitFor(() -> read(root.resolve("server.log")).contains("UDP failed packets count: 1") && read(root.resolve("server.log")).contains("MMapQueueMonitorTimerTask Completed")
				&& read(root.resolve("server.log")).contains("MMapQueueWriteFlushTimerTask Started"), 30);
	}

	@Test
	void endsAtOnceWithBothPortsZero() throws Exception {
		// A separate copy under root/zero leaves the shared child's config untouched; its state
		// file still holds the shipped broker address.
		Path zero = layout(root.resolve("zero"));
		edit(zero.resolve("multimaster/logconf.yaml"), Map.of("port: 10000", "port: 0", "udpPort: 5140", "udpPort: 0"));
		// This child runs MultiMasterLogServer directly, without ShortTimers, and must exit on its
		// own within 30 s with status 0.
		Process process = new ProcessBuilder(java(MultiMasterLogServer.class.getName())).directory(zero.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("zero.log").toFile()).start();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	@Test
	void withoutTheLogServerGridTheUploadAndMetadataTimersAreSkipped() throws Exception {
		Path noGrid = layout(root.resolve("nogrid"));
		// Only TCP gets a real port here; with the grid flag false, the server is expected to log
		// that it skips those two schedulers.
		edit(noGrid.resolve("multimaster/logconf.yaml"), Map.of("port: 10000", "port: " + freePorts(), "udpPort: 5140", "udpPort: 0",
				"logserver_grid_available: true", "logserver_grid_available: false"));
		Path log = root.resolve("nogrid.log");
		Process process = new ProcessBuilder(java(MultiMasterLogServer.class.getName())).directory(noGrid.toFile())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			// The assertions run once the data remover's scheduler line appears; each failure
			// message shows the whole log.
			waitFor(() -> read(log).contains("MMDataRemoverTimerTask Scheduler has been successfully updated"), 60);
			assertTrue(read(log).contains("Skipped FileUploadTimerTask Scheduler"), read(log));
			assertTrue(read(log).contains("Skipped MMServiceMetaDataCollectorTimerTask Scheduler"), read(log));
		} finally {
			// The child is killed whether or not the checks pass, or it would keep running.
			process.destroyForcibly();
		}
	}

	/** A copy of the shipped server folder under dir; returns its working folder. */
	private static Path layout(Path dir) throws Exception {
		// Only statefile and multimaster/conf are copied; the returned conf folder is the child's
		// working directory, so its relative paths such as ../data resolve inside dir.
		Path from = shipped().resolve("server");
		copy(from.resolve("statefile"), dir.resolve("statefile"));
		copy(from.resolve("multimaster/conf"), dir.resolve("multimaster/conf"));
		return dir.resolve("multimaster/conf");
	}

	/** The checkout, which holds the shipped server/ and stubs/ folders. */
	private static Path shipped() {
		// Walks up from the working directory to the first folder that holds
		// server/multimaster/conf/multimaster, so the test can run from that folder or any folder
		// below it.
		Path shipped = Paths.get("").toAbsolutePath();
		while (!Files.isDirectory(shipped.resolve("server/multimaster/conf/multimaster"))) {
			shipped = shipped.getParent();
		}
		return shipped;
	}

	/** Copies the regular files below from to to; returns to. */
	private static Path copy(Path from, Path to) throws Exception {
		// Files.walk yields directories too; they are skipped because write creates each file's
		// parent folders. Contents pass through read and write as UTF-8 text.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file)) {
					// relativize keeps each file's path below from, so from/a/b.json becomes
					// to/a/b.json.
					write(to.resolve(from.relativize(file).toString()), read(file));
				}
			}
		}
		return to;
	}

	/**
	 * Builds a child JVM command from the current JDK with the test's own class path, so test
	 * classes such as ShortTimers load in the child; the logging config path is relative to the
	 * child's working folder.
	 */
	private static List<String> java(String mainClass) {
		// one CPU, where the shipped thread settings must still give a TCP worker
		return List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx512m", "-XX:ActiveProcessorCount=1", "-Djava.util.logging.config.file=logging.properties", "-cp", System.getProperty("java.class.path"), mainClass);
	}

	private static Process child(String mainClass, Path log) throws Exception {
		// The child works in conf, and its stderr joins stdout in the given log file, which
		// waitFor and read inspect.
		return new ProcessBuilder(java(mainClass)).directory(conf.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	/** The log server of the failed-file upload: takes 4-byte-length frames, keeps the data records and answers the end packet. */
	private static void acceptUploads(ServerSocket logServer) {
		// Reading loops until readInt throws at the end of a stream; the outer loop then accepts
		// the next connection. Each length is a four-byte big-endian int, and frames that are
		// neither data nor the end packet, an empty one included, are read and dropped.
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = logServer.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					while (true) {
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						String text = new String(frame, StandardCharsets.UTF_8);
						if (frame.length > 0 && frame[0] == 0) {
							// The 0 byte decodes to one character, so substring(1) keeps just the
							// line, such as "first".
							uploaded.add(text.substring(1));
						} else if (text.contains("\"isend\":true")) {
							// The reply uses the same framing: a four-byte length, then the JSON.
							byte[] ok = "{\"status\":1000,\"message\":\"uploaded\"}".getBytes(StandardCharsets.UTF_8);
							out.writeInt(ok.length);
							out.write(ok);
							out.flush();
						}
					}
				} catch (Exception e) {
					// the connection or the test ended
				}
			}
		});
		// As a daemon, the thread blocked in accept does not keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static boolean received(String kind) {
		// list returns null when the folder does not exist yet, which counts as nothing received.
		String[] files = data.resolve("received").resolve(kind).toFile().list();
		return files != null && files.length > 0;
	}

	/**
	 * True when a TCP connection opens, meaning something listens on that loopback port; freePorts
	 * uses it to reject neighbours in use.
	 */
	private static boolean connects(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A port p free with p + 1 and p + 2 (the server's HTTP and TLS ports). */
	private static int freePorts() throws Exception {
		while (true) {
			// Binding port 0 yields a free port; port < 65000 keeps port + 2 within range, and a
			// port is kept only if nothing answers on the next two. For example, 50000 gives HTTP
			// 50001 and TLS 50002.
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				int port = s.getLocalPort();
				if (port < 65000 && !connects(port + 1) && !connects(port + 2)) {
					return port;
				}
			}
		}
	}

	private static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		// seconds * 1000L is computed as a long; the condition is checked every 200 ms, and the
		// failing assertion points to server.log.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s; see " + root.resolve("server.log"));
			Thread.sleep(200);
		}
	}

	private static void edit(Path file, Map<String, String> replacements) throws Exception {
		// Each key must occur in the file, or the assertion fails with that key as its message;
		// replace changes every occurrence. Map.of has no set order, so a key is checked against
		// text that may already hold other replacements.
		String text = read(file);
		for (Map.Entry<String, String> r : replacements.entrySet()) {
			assertTrue(text.contains(r.getKey()), r.getKey());
			text = text.replace(r.getKey(), r.getValue());
		}
		write(file, text);
	}

	private static Path write(Path file, String text) throws Exception {
		// Paths such as conf/../data are normalized first; parent folders are made as needed and
		// an existing file is overwritten.
		Files.createDirectories(file.normalize().getParent());
		return Files.write(file.normalize(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path file) {
		// Any read failure, such as a log not yet created, gives an empty string, so waitFor
		// conditions simply stay false.
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
