/*
 * Runs a local HttpServer on a free loopback port and drives PlainHttpClient against it. One path
 * returns a small JSON body. Another records every Authorization header into a shared list and
 * answers 204 only for token t2, and 401 otherwise. The tests check that execute reads status and
 * body, that an unknown path gives 404 without success, and that executeWithAuth retries a 401
 * once after the handler mints a new token.
 */
package com.zoho.logs.common.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.logs.common.util.http.auth.InternalOrgOAuthHandler;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpGet;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientFactoryTest {
	static HttpServer server;
	/**
	 * Filled by the /secure handler on the server's thread and read by the auth test; nothing
	 * clears it, so the expected list assumes only that test calls /secure.
	 */
	static final List<String> authHeaders = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the actual port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", exchange -> {
			byte[] body = "{\"greeting\":\"hi\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/secure", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			authHeaders.add(auth);
			// A length of -1 sends no body; only the second token minted is accepted, so an
			// attempt with t1 is refused.
			exchange.sendResponseHeaders("Zoho-oauthtoken t2".equals(auth) ? 204 : 401, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	void executeReadsTheWholeResponse() throws Exception {
		CustomHttpResponse response = PlainHttpClient.getInstance().execute(new HttpGet(url("/hello")));
		assertTrue(response.isSuccess());
		assertEquals("hi", response.getResponseBodyAs(com.zoho.logs.common.jsonorg.JSONObject.class).getString("greeting"));
		CustomHttpResponse missing = PlainHttpClient.getInstance().execute(new HttpGet(url("/none")));
		assertEquals(404, missing.getStatusCode());
		assertFalse(missing.isSuccess());
	}

	@Test
	void unauthorizedIsRetriedOnceWithAFreshToken() throws Exception {
		AtomicInteger minted = new AtomicInteger();
		// The supplier returns t1, t2 and so on, one number higher on each call, so the token in a
		// header shows how many times the handler asked.
		InternalOrgOAuthHandler handler = new InternalOrgOAuthHandler("org-1", () -> "t" + minted.incrementAndGet());
		CustomHttpResponse response = PlainHttpClient.getInstance().executeWithAuth(new HttpGet(url("/secure")), false, handler);
		assertEquals(204, response.getStatusCode());
		// Exactly two requests reached the server: the first with t1 got 401, and the single retry
		// with t2 got 204.
		assertEquals(List.of("Zoho-oauthtoken t1", "Zoho-oauthtoken t2"), authHeaders);
	}
}
