/*
 * Sets a fixed token as the Authorization header on each outbound request, joined to a prefix that
 * defaults to "Bearer ".
 */
package com.zoho.logs.common.util.http.auth;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthKeyHandler implements HttpAuthHandler {
	private static final Logger LOGGER = Logger.getLogger(AuthKeyHandler.class.getName());

	private final String token;
	private final String prefix;

	public AuthKeyHandler(String token) {
		this(token, "Bearer ");
	}

	public AuthKeyHandler(String token, String prefix) {
		if (StringUtil.isEmptyOrNull(token)) {
			throw new IllegalArgumentException("Auth key token is required");
		}
		this.token = token;
		// An empty prefix also falls back to "Bearer ". A custom prefix needs its own trailing
		// space, because it is joined to the token with no separator.
		this.prefix = StringUtil.isEmptyOrNull(prefix) ? "Bearer " : prefix;
	}

	@Override
	public void applyAuth(HttpUriRequestBase request, HttpClientFactory executingClient) {
		request.setHeader("Authorization", prefix + token);
		LOGGER.log(Level.FINE, "Auth key applied for {0}", request.getRequestUri());
	}
}
