/*
 * Checks that HttpTarget retries a batch after server errors and posts each batch as one JSON
 * array. A JDK HttpServer on a free loopback port answers each post with the next status queued in
 * STATUSES, or with 200 once the queue is empty, and records only the bodies it accepts in
 * ACCEPTED. startServer also writes a logging.properties whose domain points at that server and
 * registers it as the java.util.logging config file. The test queues failures before each send and
 * rotate, then checks that exactly two bodies arrived, in order.
 */
package com.zoho.logs.logclient.v2.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTargetTest {

	@TempDir
	static Path dir;
	static HttpServer server;
	/** Status of each coming post, 200 once none is left. */
	static final Deque<Integer> STATUSES = new ArrayDeque<>();
	static final List<String> ACCEPTED = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Integer status;
			synchronized (STATUSES) {
				// Polled under the lock because the server's handler thread and the test thread
				// both use the deque, and ArrayDeque is not thread-safe.
				status = STATUSES.poll();
			}
			if (status == null) {
				status = 200;
				ACCEPTED.add(body);
			}
			// -1 sends the status with no response body.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
		Path props = dir.resolve("logging.properties");
		Files.writeString(props, String.join("\n",
				"com.zoho.logs.config.project.name=p1",
				"com.zoho.logs.config.service.name=s1",
				"com.zoho.logs.config.zlogs.domain=http://127.0.0.1:" + server.getAddress().getPort(),
				"com.zoho.logs.config.authentication.mechanism=API_KEY",
				"com.zoho.logs.config.api.key=k1",
				"com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener",
				"com.zoho.logs.config.zlogsagent.enabled=false",
				"com.zoho.logs.config.logs.directory=" + dir.resolve("logs")));
		System.setProperty("java.util.logging.config.file", props.toString());
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void batchRetriedAfterServerErrorsIsPostedAsOneJsonArray() throws Exception {
		HttpTarget target = new HttpTarget(new ProjectServiceLogTypeNames("p1", "s1", "httplog"), AgentConfigManager.AGENT_CONFIG, 5, TimeUnit.MINUTES, 1024L * 1024L, 3);
		// the first batch takes all three retries, the second one again
		STATUSES.addAll(List.of(503, 503, 503));
		target.send(new ZLMap().put("marker", "a"));
		// The assertions right after the second rotate run without any wait, so each batch's posts
		// and retries must have finished by the time rotate returns.
		target.rotate();
		STATUSES.add(503);
		target.send(new ZLMap().put("marker", "b"));
		target.rotate();
		// Failed attempts never reach ACCEPTED, so two entries means one successful post per batch
		// despite the four 503 replies.
		assertEquals(2, ACCEPTED.size(), String.valueOf(ACCEPTED));
		for (int i = 0; i < 2; i++) {
			String body = ACCEPTED.get(i);
			// "ab".charAt(i) gives marker a for the first body and b for the second, which checks
			// the order as well.
			assertTrue(body.startsWith("[{") && body.endsWith("}]") && body.contains("\"marker\":\"" + "ab".charAt(i) + "\""), body);
		}
	}
}
