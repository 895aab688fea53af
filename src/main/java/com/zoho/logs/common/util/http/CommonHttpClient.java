/*
 * Provides one shared instance of the common HTTP client, kept in HttpClientFactory's
 * httpClientsMap under the class's simple name.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;

public class CommonHttpClient extends HttpClientFactory {

    protected CommonHttpClient() throws LogException {}

    /**
     * Synchronized so concurrent first calls construct at most one instance.
     */
    public static synchronized CommonHttpClient getInstance() throws LogException {
        if (!httpClientsMap.containsKey(CommonHttpClient.class.getSimpleName())) {
            // The new object is not kept here; the next line reads the instance back from
            // httpClientsMap.
            new CommonHttpClient();
        }
        return (CommonHttpClient) httpClientsMap.get(CommonHttpClient.class.getSimpleName());
    }

    /**
     * Adds nothing to the builder.
     */
    @Override
    protected void applyCustomConfiguration(HttpClientBuilder clientBuilder) {

    }
}
