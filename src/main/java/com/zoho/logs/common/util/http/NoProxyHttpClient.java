/*
 * Gives one shared HTTP client that skips the external proxy, created lazily under the class lock
 * and found by simple class name in the inherited httpClientsMap; it adds no builder settings of
 * its own.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;

public class NoProxyHttpClient extends HttpClientFactory {

    /**
     * Requests always go straight to their target, never through the external proxy.
     */
    protected NoProxyHttpClient() throws LogException {
        skipExternalProxy = true;
    }

    public static synchronized NoProxyHttpClient getInstance() throws LogException {
        if (!httpClientsMap.containsKey(NoProxyHttpClient.class.getSimpleName())) {
            // The new instance is not kept here; the lookup below expects construction to have
            // stored it in httpClientsMap under this name.
            new NoProxyHttpClient();
        }
        return (NoProxyHttpClient) httpClientsMap.get(NoProxyHttpClient.class.getSimpleName());
    }

    @Override
    protected void applyCustomConfiguration(HttpClientBuilder clientBuilder) {

    }
}
