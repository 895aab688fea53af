package com.zoho.logs.logclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.logs.stubs.logservice.LogServiceStub;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A host of the client library as a user runs it: a JVM of its own started with the host's
 * configuration files, whose agent sends over HTTP to the log-service stand-in.
 */
public final class HostAgent implements AutoCloseable {

	public final Path dir;
	private final LogServiceStub service;

	public HostAgent(Path dir, String... logTypes) throws Exception {
		this.dir = dir;
		service = new LogServiceStub(0, Files.createDirectories(dir.resolve("service")));
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < logTypes.length; i++) {
			types.append(i == 0 ? "" : ",").append('"').append(logTypes[i]).append("\":{\"logTypeID\":").append(20 + i).append('}');
		}
		Files.writeString(Files.createDirectories(dir.resolve("logs/zlogs")).resolve("config-2.json"), "{\"orgName\":\"p9\",\"serviceName\":\"s9\","
				+ "\"orgID\":7,\"serviceID\":9,\"logTypeNameVsLogTypeInfo\":{" + types + "}}");
	}

	/** The agent's keys of logging.properties, after the host's own lines. */
	public Path loggingProperties(String... hostLines) throws Exception {
		List<String> lines = new ArrayList<>(List.of(hostLines));
		lines.addAll(List.of("com.zoho.logs.config.project.name=p9", "com.zoho.logs.config.service.name=s9",
				"com.zoho.logs.config.zlogs.domain=http://127.0.0.1:" + service.getPort(), "com.zoho.logs.config.authentication.mechanism=API_KEY",
				"com.zoho.logs.config.api.key=k9", "com.zoho.logs.config.transport.mechanism=HTTP", "com.zoho.logs.config.dev.account.regex=.*",
				"com.zoho.logs.config.config.refresh=false", "com.zoho.logs.config.send.agent.logs=false",
				"com.zoho.logs.config.logtype.gc.enabled=false",
				"com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener",
				"com.zoho.logs.config.logs.directory=" + dir.resolve("logs")));
		return Files.write(dir.resolve("logging.properties"), lines);
	}

	public Path file(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content);
	}

	/** Runs the host's main class with the given system properties; the main waits for its records with {@link #awaitReceived}. */
	public void run(Class<?> main, String... systemProperties) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
				"-Djava.util.logging.config.file=" + dir.resolve("logging.properties"), "-Dhost.data=" + dir.resolve("service")));
		command.addAll(List.of(systemProperties));
		command.addAll(List.of(HostAgent.class.getName(), main.getName()));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("host.out").toFile()).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		assertEquals(0, process.exitValue(), () -> "host failed: " + read(dir.resolve("host.out")));
	}

	/** The record with the marker that the agent posted to the log service, its quotes unescaped. */
	public String record(String marker) throws Exception {
		return find(dir.resolve("service"), marker);
	}

	/** The host's JVM: runs its main class, then ends, whatever threads the agent left running. */
	public static void main(String[] args) {
		try {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** In the host: waits until every marker has reached the log service. */
	public static void awaitReceived(String... markers) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		for (String marker : markers) {
			while (find(Path.of(System.getProperty("host.data")), marker) == null) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("not received: " + marker);
				}
				Thread.sleep(100);
			}
		}
	}

	private static String find(Path data, String marker) throws Exception {
		Path folder = data.resolve("received/httplogs");
		if (Files.isDirectory(folder)) {
			try (Stream<Path> files = Files.list(folder)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					String record = read(file).replace("\\\"", "\"");
					if (record.contains(marker)) {
						return record;
					}
				}
			}
		}
		return null;
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	private static String classPath() {
		List<String> entries = new ArrayList<>();
		if (HostAgent.class.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) HostAgent.class.getClassLoader()).getURLs()) {
				entries.add(url.getPath());
			}
		}
		entries.add(System.getProperty("java.class.path"));
		return String.join(File.pathSeparator, entries);
	}

	@Override
	public void close() {
		service.stop();
	}
}
