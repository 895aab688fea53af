/*
 * Applies HTTP Basic authentication to each outbound request. The credentials are encoded once, at
 * construction, and the same value is reused for every request.
 */
package com.zoho.logs.common.util.http.auth;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicAuthHandler implements HttpAuthHandler {
	private static final Logger LOGGER = Logger.getLogger(BasicAuthHandler.class.getName());

	private static final String BASIC_PREFIX = "Basic ";

	private final String encodedCredentials;

	public BasicAuthHandler(String username, String password) {
		// An empty password is accepted; only a null one is rejected. The username must be
		// non-empty.
		if (StringUtil.isEmptyOrNull(username) || password == null) {
			throw new IllegalArgumentException("Basic Auth username is required and password must not be null");
		}
		String credentials = username + ":" + password;
		// The credentials are UTF-8 encoded before Base64. For user "a" and password "b" this
		// gives "YTpi", so the header is "Basic YTpi".
		this.encodedCredentials = Base64.getEncoder()
				.encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void applyAuth(HttpUriRequestBase request, HttpClientFactory executingClient) {
		request.setHeader("Authorization", BASIC_PREFIX + encodedCredentials);
		LOGGER.log(Level.FINE, "Basic auth applied for {0}", request.getRequestUri());
	}
}
