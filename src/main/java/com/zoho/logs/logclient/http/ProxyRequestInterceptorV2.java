/*
 * An HTTP client request interceptor that sends requests through a proxy shared by the whole
 * process, unless the request's own config already names a proxy. Static fields hold the proxy
 * host, the optional credentials and the noProxyMode flag. The setProxy methods replace them, and
 * process reads them on every request. While noProxyMode is true, process changes nothing.
 */
package com.zoho.logs.logclient.http;

import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.auth.AuthScope;
import com.zoho.logs.shaded.org.apache.hc.client5.http.auth.CredentialsProvider;
import com.zoho.logs.shaded.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import com.zoho.logs.shaded.org.apache.hc.client5.http.config.RequestConfig;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.hc.core5.http.EntityDetails;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpException;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpHost;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpRequest;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpRequestInterceptor;
import com.zoho.logs.shaded.org.apache.hc.core5.http.protocol.HttpContext;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * interceptor which adds proxy server to given context,
 * if no proxy is configured in that request context.
 */

@Deprecated (since = "LOGAGENT_9.1.0", forRemoval = true)
public class ProxyRequestInterceptorV2 implements HttpRequestInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ProxyRequestInterceptorV2.class.getName());

    // Starts from the agent config value "noproxy"; setProxy sets it to false, after which process
    // applies the proxy.
    public static boolean noProxyMode = AgentConfigManager.AGENT_CONFIG.getBoolean("noproxy");

    // Null until setProxy is called; shared by every instance.
    private static HttpHost proxy = null;

    // Only the four-argument setProxy assigns this; later two-argument calls keep whatever
    // credentials were set before.
    private static CredentialsProvider credsProvider = null;

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {

        if (!noProxyMode) {
            HttpClientContext httpClientContext = HttpClientContext.adapt(context);
            RequestConfig config = httpClientContext.getRequestConfig();
            HttpHost currentProxy = config.getProxy();
            if (currentProxy == null) {
                // The copy keeps every other setting of the request's config and replaces only the
                // proxy. The credentials provider is replaced only when credentials have been
                // configured.
                RequestConfig modifiedConfig = RequestConfig.copy(config)
                        .setProxy(proxy)
                        .build();
                httpClientContext.setRequestConfig(modifiedConfig);
                if (credsProvider != null) {
                    httpClientContext.setCredentialsProvider(credsProvider);
                }
            }
        }
    }

    // The credentials are scoped to this host and port, so they are offered only for
    // authentication challenges from that proxy address.
    public static void setProxy(String host, int port, String userName, String password) {
        Objects.requireNonNull(userName, "proxy user name should not be null");
        Objects.requireNonNull(password, "proxy password should not be null");
        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
                new AuthScope(host, port),
                new UsernamePasswordCredentials(userName, password.toCharArray())
        );
        ProxyRequestInterceptorV2.credsProvider = credsProvider;
        setProxy(host, port);
    }

    public static void setProxy(String host, int port) {
        Objects.requireNonNull(host, "host should not be null");
        // Ports 0 to 65535 are accepted; for example, 70000 throws before proxy or noProxyMode
        // change.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        }
        proxy = new HttpHost(host, port);
        noProxyMode = false;
        LOGGER.log(Level.INFO, "Proxy changed to {0}:{1}", new Object[]{host, port});
    }

}
