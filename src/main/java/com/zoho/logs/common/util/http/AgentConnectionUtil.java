/*
 * Sends agent HTTP requests through ConnectionUtil.execute, attaching an ISC signature flag to a
 * new client context on each call. The one-argument form reads the flag from AgentConf, and the
 * two-argument form takes it from the caller.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;

import java.io.IOException;
import java.util.logging.Logger;

public class AgentConnectionUtil {
    private static final Logger LOGGER = Logger.getLogger(AgentConnectionUtil.class.getName());

    public static HttpResponse execute(HttpRequestBase request) throws IOException {
        // AgentConf is read on every call, so a change to the setting applies to the next request.
        return execute(request, AgentConf.isISCSignatureneeded());
    }

    /**
     * The same, with the ISC signature flag given by the caller.
     */
    public static HttpResponse execute(HttpRequestBase request, boolean iscSignature) throws IOException {
        // A fresh context per request keeps one call's signature flag from reaching any other
        // request.
        HttpClientContext httpClientContext = HttpClientContext.create();
        httpClientContext.setAttribute("com.zoho.logs.need.isc.signature", iscSignature);
        return ConnectionUtil.execute(request, httpClientContext);
    }
}
