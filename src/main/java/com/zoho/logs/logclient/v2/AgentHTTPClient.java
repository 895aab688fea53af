/*
 * Supplies one shared HTTP client for the agent, kept in the factory's client map under this
 * class's simple name and configured with request interceptors chosen from the agent config.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.common.util.http.HttpClientUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;

public class AgentHTTPClient extends HttpClientFactory {

	protected AgentHTTPClient() throws LogException {
		super();
	}

	/**
	 * Synchronized so concurrent callers create at most one client; the new instance is not stored
	 * here, and the lookup afterwards expects the map to hold it.
	 */
	public synchronized static AgentHTTPClient getInstance() throws LogException {
		if (!httpClientsMap.containsKey(AgentHTTPClient.class.getSimpleName())) {
			new AgentHTTPClient();
		}
		return (AgentHTTPClient) httpClientsMap.get(AgentHTTPClient.class.getSimpleName());
	}

	@Override
	protected void applyCustomConfiguration(HttpClientBuilder clientBuilder) {

		// addRequestInterceptorFirst prepends, so the proxy interceptor added next runs before the
		// ISC one when both are installed.
		if (AgentConfigManager.AGENT_CONFIG.getString("authentication.mechanism")
				.equals(AgentConfig.AuthMechanism.ISC_SIGN.name())) {
			clientBuilder.addRequestInterceptorFirst(
					HttpClientUtil.getRequestInterceptor(HttpClientUtil.Interceptors.ISC_REQUEST_INTERCEPTOR.getInterceptorClass()));
		}
		
		if (!AgentConfigManager.AGENT_CONFIG.getBoolean("noproxy")) {
			clientBuilder.addRequestInterceptorFirst(
					HttpClientUtil.getRequestInterceptor(HttpClientUtil.Interceptors.PROXY_REQUEST_INTERCEPTOR.getInterceptorClass()));
		}
	}
}
