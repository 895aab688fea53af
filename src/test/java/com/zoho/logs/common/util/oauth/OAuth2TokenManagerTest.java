/*
 * Serves a local token endpoint that records each posted form. It answers with an error JSON when
 * the refresh token is "bad", and otherwise with an access token numbered by how many forms it has
 * received. The tests check that OAuth2TokenManager.getCachedAccessToken posts a refresh_token
 * grant once and returns the same cached wrapper for repeated identical arguments. They also check
 * that an error body becomes LogException with OAUTH_ACCESS_DENIED.
 */
package com.zoho.logs.common.util.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.logs.common.exception.LogException;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A plain stand-in of the accounts server's token endpoint on 127.0.0.1.
 */
class OAuth2TokenManagerTest {
	static HttpServer accounts;
	/**
	 * Written by the server's thread and read by the tests; the cache test clears it so its count
	 * starts from zero.
	 */
	static final List<String> forms = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		accounts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		accounts.createContext("/oauth/v2/token", exchange -> {
			String form;
			try (InputStream in = exchange.getRequestBody()) {
				form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			forms.add(form);
			// The error is sent with status 200, so refusing it depends on reading the body, not
			// the status code.
			String body = form.contains("refresh_token=bad")
					? "{\"error\":\"invalid_code\"}"
					: "{\"access_token\":\"token-" + forms.size() + "\",\"expires_in\":3600}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		accounts.start();
	}

	@AfterAll
	static void stop() {
		accounts.stop(0);
	}

	private static String domain() {
		return "http://127.0.0.1:" + accounts.getAddress().getPort();
	}

	@Test
	void tokenIsFetchedOnceAndThenServedFromTheCache() throws Exception {
		forms.clear();
		AccessTokenWrapper first = OAuth2TokenManager.getCachedAccessToken("id", "secret", "refresh", domain());
		AccessTokenWrapper second = OAuth2TokenManager.getCachedAccessToken("id", "secret", "refresh", domain());
		assertEquals("token-1", first.getAccessToken());
		// The same instance and a single recorded form show that the second call never reached the
		// endpoint.
		assertSame(first, second);
		assertEquals(1, forms.size());
		assertTrue(forms.get(0).contains("grant_type=refresh_token") && forms.get(0).contains("client_id=id"), forms.get(0));
	}

	@Test
	void anErrorFromTheAccountsServerIsRefused() {
		// The refresh token "bad" makes the endpoint answer with an error body, whose refusal must
		// carry the access-denied code.
		LogException e = assertThrows(LogException.class, () -> OAuth2TokenManager.getCachedAccessToken("id", "secret", "bad", domain()));
		assertEquals(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, e.getErrorCode());
	}
}
