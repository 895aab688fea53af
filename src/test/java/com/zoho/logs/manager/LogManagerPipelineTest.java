/*
 * Runs records through LogManagers that the server's writer delegator registers, using each
 * executor factory (round robin, thread based, dedicated), and checks what file, socket,
 * multiplexed socket and TLS socket writers deliver. It also covers failover to a secondary, a
 * retry that recovers, and a stop when a writer fails without retry. register writes a per-service
 * yaml and gets a LogManager for it; fileContent polls the written file, serve reads
 * length-prefixed frames from a loopback listener into a queue, and nextData skips header and
 * empty frames. Each register call re-initialises the shared delegator singleton with the factory
 * it is given.
 */
package com.zoho.logs.manager;

import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.manager.executor.DedicatedExecutorLMWriterFactoryImpl;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterFactory;
import com.zoho.logs.manager.executor.RoundRobinBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.executor.ThreadBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.retry.RetryController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Records logged to a LogManager that the server's writer delegator registered are written by the
 * writer executor to the writers of logmanager.yaml.
 */
class LogManagerPipelineTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void initRetry() {
		// Set once for the whole class, before any writer is created.
		RetryController.init(1, 2);
	}

	/**
	 * Each test passes its own service name, so yaml files, file folders and LogManagers do not
	 * clash between tests.
	 */
	private static LogManager register(LogManagerWriterFactory factory, String service, String yamlSection) throws Exception {
		Path yaml = dir.resolve(service + ".yaml");
		// yamlSection lists the writers under the app log type; fileSection("writer1"), for
		// example, gives writer1 of type file writing under dir/files.
		Files.write(yaml, ("app:\n" + yamlSection).getBytes(StandardCharsets.UTF_8));
		LogManagerWriterDelegator delegator = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance();
		delegator.init(factory);
		LogHeaderConf header = new LogHeaderConf();
		header.setServiceName(service);
		header.setAppIpAddress("127.0.0.1");
		header.setAccount("acc");
		header.setLogType("app");
		header.setOrgId("1");
		header.setLogFormat(FormatAPI.FORMAT.JSON);
		LogManagerProperties properties = new LogManagerProperties();
		properties.setLogManagerConfPath(yaml.toString());
		return delegator.handleTCPConnection("app", header, properties);
	}

	private static String fileSection(String key) {
		// Two-space indent puts the key under app, and four spaces put type and dir under that
		// key.
		return "  " + key + ":\n    type: file\n    dir: " + dir.resolve("files") + "\n";
	}

	/**
	 * Polls for up to 10 seconds for the first non-empty regular file under files/<service>, and
	 * returns an empty string on timeout so the caller's equality check fails and shows the
	 * expected text.
	 */
	private static String fileContent(String service) throws Exception {
		File serviceDir = dir.resolve("files").resolve(service).toFile();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (serviceDir.exists()) {
				try (Stream<Path> files = Files.walk(serviceDir.toPath())) {
					Path file = files.filter(Files::isRegularFile).findFirst().orElse(null);
					if (file != null && Files.size(file) > 0) {
						assertTrue(file.getFileName().toString().startsWith("app_127.0.0.1_acc_1"), file.toString());
						return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					}
				}
			}
			Thread.sleep(100);
		}
		return "";
	}

	/**
	 * Reads frames of a 4-byte length word (low 23 bits the length, then the length of the log type
	 * bytes that follow) into the queue.
	 */
	private static BlockingQueue<String> serve(ServerSocket server) {
		BlockingQueue<String> frames = new LinkedBlockingQueue<>();
		// Accepts one connection; the loop ends when readInt hits the end of the stream or the
		// socket closes, and the exception ends the thread.
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					int word = in.readInt();
					// For example, word 0x01800005 gives (word >>> 23) & 0x7F = 3 log type bytes
					// to skip and word & 0x7FFFFF = 5 data bytes; bits 30 and 31 are ignored.
					in.skipBytes((word >>> 23) & 0x7F);
					// The length field is 23 bits wide, so one frame holds at most 8 MiB minus one
					// byte.
					byte[] data = new byte[word & 0x7FFFFF];
					in.readFully(data);
					frames.add(new String(data, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				// the test ended
			}
		});
		thread.setDaemon(true);
		thread.start();
		return frames;
	}

	private static String socketSection(String type, int port) {
		return "  writer1:\n    type: " + type + "\n    host: 127.0.0.1\n    port: " + port + "\n    test_writer: true\n";
	}

	/** Frames after the header ones, skipping empty keep-alive frames. */
	private static String nextData(BlockingQueue<String> frames) throws Exception {
		String frame;
		do {
			frame = frames.poll(10, TimeUnit.SECONDS);
		} while (frame != null && (frame.isEmpty() || frame.startsWith("{")));
		return frame;
	}

	/** A port of 127.0.0.1 that nothing listens on, until the test opens it. */
	private static int closedPort() throws Exception {
		// The probe closes on return, leaving a port number that has no listener until a test
		// opens it.
		try (ServerSocket probe = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			return probe.getLocalPort();
		}
	}

	@Test
	void fileWriterThroughRoundRobinExecutor() throws Exception {
		LogManager logManager = register(new RoundRobinBasedLMWriterFactoryImpl(0, 2, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "filesvc", fileSection("writer1"));
		logManager.log("first record".getBytes());
		logManager.log("second record".getBytes());
		// Both records land in one file as lines, each followed by a newline.
		assertEquals("first record\nsecond record\n", fileContent("filesvc"));
	}

	@Test
	void fileWriterWithTheSyslogFormatterWritesSyslogLines() throws Exception {
		LogManager logManager = register(new RoundRobinBasedLMWriterFactoryImpl(0, 2, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "syslogsvc",
				fileSection("writer1") + "    formatter: SysLogDataFormatter\n");
		logManager.log("a record".getBytes());
		String content = fileContent("syslogsvc");
		assertTrue(content.matches("<13> [A-Z][a-z]{2} [ 1-3][0-9] \\d\\d:\\d\\d:\\d\\d 127\\.0\\.0\\.1 syslogsvc: a record\n"), content);
	}

	@Test
	void socketWriterThroughThreadBasedExecutor() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			BlockingQueue<String> frames = serve(server);
			LogManager logManager = register(new ThreadBasedLMWriterFactoryImpl(0, 2, 0, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "socketsvc", socketSection("socket", server.getLocalPort()));
			logManager.log("over tcp".getBytes());
			// The first frame is the header record naming the service; nextData skips any further
			// header or empty frames.
			assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"servicename\":\"socketsvc\""));
			assertEquals("over tcp", nextData(frames));
		}
	}

	@Test
	void multiplexedSocketWriterSendsMultiplexHeaderThenTypedFrames() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			BlockingQueue<String> frames = serve(server);
			LogManager logManager = register(new RoundRobinBasedLMWriterFactoryImpl(0, 2, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "muxsvc", socketSection("multiplexedSocket", server.getLocalPort()));
			logManager.log("multiplexed".getBytes());
			// A multiplexed socket first sends a frame with logtype multiplex, then the service
			// header, then the data frames.
			assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"logtype\":\"multiplex\""));
			assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"servicename\":\"muxsvc\""));
			assertEquals("multiplexed", nextData(frames));
		}
	}

	@Test
	void sslSocketWriterThroughDedicatedExecutor() throws Exception {
		File keyStoreFile = dir.resolve("server.p12").toFile();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
				"-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
				"-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// The server context presents the key; the client context trusts the same store, and
		// setDefault makes it the JVM's default SSLContext, so sockets built from the default
		// context accept this self-signed certificate.
		serverContext.init(kmf.getKeyManagers(), null, null);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(clientContext);
		try (ServerSocket server = serverContext.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			BlockingQueue<String> frames = serve(server);
			LogManager logManager = register(new DedicatedExecutorLMWriterFactoryImpl(LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "sslsvc", socketSection("SSLSocket", server.getLocalPort()));
			logManager.log("over tls".getBytes());
			assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"servicename\":\"sslsvc\""));
			assertEquals("over tls", nextData(frames));
			// more than a mebibyte: a frame that fills most of the 2 MiB batch buffer
			String large = "x".repeat(1536 * 1024);
			logManager.log(large.getBytes());
			// assertTrue with equals is used so that a failure does not print the 1.5 MiB string
			// in its message.
			assertTrue(large.equals(nextData(frames)), "the large record did not arrive whole");
		}
	}

	@Test
	void failsOverToTheSecondaryFileWriterAndBackWhenThePrimaryReopens() throws Exception {
		// With no listener on this port, the primary socket writer fails at once, so the first
		// record goes to the file writer keyed secondary1_1.
		int port = closedPort();
		LogManager logManager = register(new RoundRobinBasedLMWriterFactoryImpl(0, 2, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "failsvc",
				socketSection("socket", port) + "    retry: true\n    retry_interval: 200\n" + fileSection("secondary1_1"));
		logManager.log("while down".getBytes());
		assertEquals("while down\n", fileContent("failsvc"));
		// One swap: from the primary to the secondary.
		assertEquals(1, logManager.getLogManagerStats().getSwapCount());
		// Reopening the same port lets the retrying primary connect, and its header frame shows
		// that the connection was made.
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			BlockingQueue<String> frames = serve(server);
			assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"servicename\":\"failsvc\""));
			LogWriterRegistry registry = logManager.getLogWriterHandler().getLogWriterRegistryList().get(0);
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 seconds for the retrying to end; after that the active writer must be
			// the primary again.
			while (registry.isPrimaryWriterRetrying() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(registry.getPrimaryWriter(), registry.getLogWriter());
			logManager.log("after recovery".getBytes());
			assertEquals("after recovery", nextData(frames));
		}
	}

	@Test
	void writerWithoutSecondaryWritesAgainOnceThePrimaryReopens() throws Exception {
		int port = closedPort();
		LogManager logManager = register(new RoundRobinBasedLMWriterFactoryImpl(0, 2, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "retrysvc",
				socketSection("socket", port) + "    retry: true\n    retry_interval: 200\n");
		logManager.log("while down".getBytes());
		LogWriterRegistry registry = logManager.getLogWriterHandler().getLogWriterRegistryList().get(0);
		long end = System.currentTimeMillis() + 10000;
		// Waits until the registry reports that the primary is retrying, so the listener opens
		// only after the failure.
		while (!registry.isPrimaryWriterRetrying() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			BlockingQueue<String> frames = serve(server);
			assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"servicename\":\"retrysvc\""));
			// With no secondary, the record logged while the port was down is delivered over the
			// new connection ahead of later data.
			assertEquals("while down", nextData(frames));
			logManager.log("after recovery".getBytes());
			assertEquals("after recovery", nextData(frames));
		}
	}

	@Test
	void writerWithoutRetryStopsItsLogManagerWhenItFails() throws Exception {
		int port = closedPort();
		LogManager logManager = register(new RoundRobinBasedLMWriterFactoryImpl(0, 2, LogManagerWriterDelegator.getLSMMWriterDelegatorInstance()), "stopsvc", socketSection("socket", port));
		logManager.log("lost".getBytes());
		long end = System.currentTimeMillis() + 10000;
		// Without retry or a secondary, the failed write must stop the LogManager and close its
		// registry; polls for up to 10 seconds.
		while (!logManager.isLogManagerStopped() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(logManager.isLogManagerStopped());
		assertTrue(logManager.getLogWriterHandler().getLogWriterRegistryList().get(0).isClosed());
	}

	@Test
	void firstRecordCarriesTheAuthtokenButTheServerLogDoesNot() throws Exception {
		// A header with only a service, log type and token is enough for getFirstLogRecord here;
		// no LogManager is registered.
		LogHeaderConf header = new LogHeaderConf();
		header.setServiceName("tokensvc");
		header.setLogType("app");
		header.setAuthtoken("token-1");
		List<String> logged = new CopyOnWriteArrayList<>();
		// Collects what the LogHeaderConf logger publishes; formatMessage fills in any parameters,
		// so the checks see the text as it was logged.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(new SimpleFormatter().formatMessage(record));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(LogHeaderConf.class.getName());
		// Added to the logger named after LogHeaderConf's class and removed in finally, so later
		// tests do not publish into this list.
		logger.addHandler(handler);
		try {
			assertTrue(new String(header.getFirstLogRecord(), StandardCharsets.UTF_8).contains("\"authtoken\":\"token-1\""));
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(logged.get(0).contains("\"servicename\":\"tokensvc\""), String.valueOf(logged));
		// The first logged message names the service but must not contain the token value.
		assertFalse(logged.get(0).contains("token-1"), String.valueOf(logged));
	}
}
