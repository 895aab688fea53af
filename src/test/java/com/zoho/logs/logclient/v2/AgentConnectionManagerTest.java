/*
 * Exercises AgentConnectionManager against a LogServiceStub: one configuration fetch by GET and
 * one metrics upload by POST. startLogService writes an org and service file and a per-log-type
 * file under data/agentconfig, starts the stub on a free port, and writes a logging.properties
 * whose domain points at that port, registered through java.util.logging.config.file before the
 * test runs. The test builds each request URI from query parameters, lets a UrlType fill in domain
 * and path, then checks the response and the record the stub stored.
 */
package com.zoho.logs.logclient.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;
import com.zoho.logs.stubs.logservice.LogServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentConnectionManagerTest {

	@TempDir
	static Path dir;
	static LogServiceStub stub;

	@BeforeAll
	static void startLogService() throws Exception {
		Path data = dir.resolve("data");
		Files.createDirectories(data.resolve("agentconfig/p1/s1"));
		Files.writeString(data.resolve("agentconfig/p1/s1.json"), "{\"orgName\":\"p1\",\"serviceName\":\"s1\",\"orgID\":7}");
		Files.writeString(data.resolve("agentconfig/p1/s1/application.json"), "{\"logTypeID\":3}");
		// Port 0 lets the system pick a free port; getPort reads it back for the domain property
		// below.
		stub = new LogServiceStub(0, data);
		Path props = dir.resolve("logging.properties");
		Files.writeString(props, String.join("\n",
				"com.zoho.logs.config.project.name=p1",
				"com.zoho.logs.config.service.name=s1",
				"com.zoho.logs.config.zlogs.domain=http://127.0.0.1:" + stub.getPort(),
				"com.zoho.logs.config.authentication.mechanism=API_KEY",
				"com.zoho.logs.config.api.key=k1",
				"com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener",
				"com.zoho.logs.config.zlogsagent.enabled=false",
				"com.zoho.logs.config.logs.directory=" + dir.resolve("logs")));
		// Points java.util.logging at the file just written; it is set in @BeforeAll, before the
		// test touches any client class.
		System.setProperty("java.util.logging.config.file", props.toString());
	}

	@AfterAll
	static void stopLogService() {
		stub.stop();
	}

	@Test
	void fetchesConfigurationAndPostsMetrics() throws Exception {
		URIBuilder get = new URIBuilder().addParameter("appname", "p1").addParameter("service", "s1");
		AgentConnectionManager.UrlType.NEW_GET_CONFIG.fillDomainAndPath(get);
		CustomHttpResponse config = AgentConnectionManager.execute(new HttpGet(get.toString()));
		assertTrue(config.isSuccess());
		// The per-log-type file application.json shows up in the response as the application entry
		// under logTypeNameVsLogTypeInfo, with its logTypeID of 3.
		assertTrue(config.getResponseBody().contains("\"logTypeNameVsLogTypeInfo\":{\"application\":{\"logTypeID\":3}}"));

		URIBuilder post = new URIBuilder().addParameter("appname", "p1").addParameter("service", "s1").addParameter("metrics", "[{\"logtype\":\"application\"}]");
		AgentConnectionManager.UrlType.METRICS_UPDATE.fillDomainAndPath(post);
		assertTrue(AgentConnectionManager.execute(new HttpPost(post.toString())).isSuccess());
		// Each POST the stub receives is stored as one file under data/received/metrics, so
		// exactly one file means exactly one upload.
		File[] stored = dir.resolve("data/received/metrics").toFile().listFiles();
		assertEquals(1, stored.length);
		String record = Files.readString(stored[0].toPath());
		assertTrue(record.contains("\"path\":\"/uploadAgentMetricsByApiKey.zl\""));
		// The metrics parameter comes back as a one-element array holding the original string, its
		// inner quotes escaped, followed by the path the METRICS_UPDATE type filled in.
		assertTrue(record.contains("\"metrics\":[\"[{\\\"logtype\\\":\\\"application\\\"}]\"]"));
	}
}
