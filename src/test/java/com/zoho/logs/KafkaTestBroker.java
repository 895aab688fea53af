/*
 * Starts a combined broker and controller in a child JVM on loopback ports picked at run time, and
 * hands tests its bootstrap address. The first call writes server.properties into a fresh temp
 * directory, formats storage with a random cluster ID, launches the broker and waits for its port.
 * Later calls return the cached address.
 */
package com.zoho.logs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Starts a single-node Kafka broker (org.apache.kafka:kafka_2.13, KRaft mode) on 127.0.0.1 in a child JVM,
 * for the tests that produce to or consume from Kafka. One broker per test JVM; it stops when the JVM exits.
 */
public final class KafkaTestBroker {
	/**
	 * Set only after the broker accepts a connection, so a failed start lets the next call try
	 * again.
	 */
	private static String bootstrap;
	private static Process process;

	private KafkaTestBroker() {
	}

	/** @return host:port of the running broker, started on first call */
	public static synchronized String bootstrapServers() throws Exception {
		if (bootstrap != null) {
			return bootstrap;
		}
		// Each port comes from binding an ephemeral loopback socket and closing it.
		int port = freePort(), controllerPort = freePort();
		File dir = Files.createTempDirectory("kafka-test").toFile();
		File props = new File(dir, "server.properties");
		try (FileWriter w = new FileWriter(props)) {
			w.write("process.roles=broker,controller\nnode.id=1\n"
					+ "controller.quorum.voters=1@127.0.0.1:" + controllerPort + "\n"
					+ "listeners=PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort + "\n"
					+ "advertised.listeners=PLAINTEXT://127.0.0.1:" + port + "\n"
					+ "controller.listener.names=CONTROLLER\n"
					+ "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT\n"
					+ "log.dirs=" + new File(dir, "data").getAbsolutePath() + "\n"
					+ "offsets.topic.replication.factor=1\ntransaction.state.log.replication.factor=1\n"
					+ "transaction.state.log.min.isr=1\ngroup.initial.rebalance.delay.ms=0\nnum.partitions=1\n");
		}
		String clusterId = Base64Uuid.random();
		// KRaft storage must be formatted before the broker starts; waitFor blocks until the
		// format tool exits, and any nonzero exit code aborts.
		if (java("kafka.tools.StorageTool", dir, "format", "--cluster-id=" + clusterId, "-c", props.getPath()).waitFor() != 0) {
			throw new IOException("kafka storage format failed, see " + dir);
		}
		process = java("kafka.Kafka", dir, props.getPath());
		// destroyForcibly kills the child outright when the test JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly()));
		// Polls for up to 60 s: each try allows 500 ms to connect and sleeps 300 ms after a
		// refusal, and the loop also ends if the child process dies.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				bootstrap = "127.0.0.1:" + port;
				return bootstrap;
			} catch (IOException e) {
				TimeUnit.MILLISECONDS.sleep(300);
			}
		}
		throw new IOException("kafka broker did not start, see " + dir);
	}

	private static Process java(String mainClass, File dir, String... args) throws IOException {
		// Runs the same java binary and classpath as the tests with a 512 MB heap; output and
		// errors go to mainClass.log in the temp directory.
		List<String> cmd = new java.util.ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx512m",
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, mainClass + ".log")).start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** A Kafka cluster id: 16 random bytes, URL-safe base64 without padding. */
	private static final class Base64Uuid {
		static String random() {
			// The UUID's two longs fill 16 bytes, which encode to 22 characters.
			UUID u = UUID.randomUUID();
			java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b.array());
		}
	}
}
