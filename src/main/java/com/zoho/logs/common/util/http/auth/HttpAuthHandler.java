package com.zoho.logs.common.util.http.auth;

import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

/**
 * Auth strategy contract used to apply credentials to outbound requests.
 */
public interface HttpAuthHandler {

	/**
	 * Apply credentials (or mint/attach an access token) onto the outbound request.
	 *
	 * @param request The outbound request under construction.
	 * @param executingClient The client that is executing the request.
	 * @throws Exception if the strategy cannot resolve a fresh access token.
	 */
	void applyAuth(HttpUriRequestBase request, HttpClientFactory executingClient) throws Exception;

	/**
	 * Hook to recover from a 401, e.g. by invalidating any cached access token. Default no-op.
	 *
	 * @return true if the request should be retried once with freshly applied credentials.
	 */
	default boolean onUnauthorized(HttpUriRequestBase request, CustomHttpResponse response) throws Exception {
		// Default false: a handler with no cached credentials to refresh never asks for a second
		// attempt after a 401.
		return false;
	}
}
