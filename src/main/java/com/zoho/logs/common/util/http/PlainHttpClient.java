/*
 * Supplies one shared HttpClientFactory subclass that leaves the client builder unchanged, looked
 * up in httpClientsMap by its simple class name.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;

public class PlainHttpClient extends HttpClientFactory {
    protected PlainHttpClient() throws LogException {}
    public static synchronized PlainHttpClient getInstance() throws LogException {
        if (!httpClientsMap.containsKey(PlainHttpClient.class.getSimpleName())) {
            // The instance is not stored here; the lookup below finds it only if construction
            // registers it in httpClientsMap.
            new PlainHttpClient();
        }
        return (PlainHttpClient) httpClientsMap.get(PlainHttpClient.class.getSimpleName());
    }

    @Override
    protected void applyCustomConfiguration(HttpClientBuilder clientBuilder) {

    }
}
