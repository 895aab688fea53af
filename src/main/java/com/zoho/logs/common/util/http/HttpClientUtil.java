package com.zoho.logs.common.util.http;

import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.io.ByteStreams;
import com.zoho.logs.shaded.org.apache.hc.client5.http.HttpRoute;
import com.zoho.logs.shaded.org.apache.hc.client5.http.auth.AuthScope;
import com.zoho.logs.shaded.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpDelete;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPut;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.config.ConnectionConfig;
import com.zoho.logs.shaded.org.apache.hc.client5.http.config.RequestConfig;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import com.zoho.logs.shaded.org.apache.hc.core5.http.ClassicHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpEntity;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpHost;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpRequestInterceptor;
import com.zoho.logs.shaded.org.apache.hc.core5.http.NameValuePair;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;
import com.zoho.logs.shaded.org.apache.hc.core5.pool.PoolStats;
import com.zoho.logs.shaded.org.apache.hc.core5.util.Timeout;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Helper for HttpClient 5.x related params, responses, connection etc
 *
 */
public class HttpClientUtil {

    public static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());
    /**
     * 30 seconds, that is 30000 ms; it is used for socket, connect and connection-request
     * timeouts.
     */
    public static final int DEFAULT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    public static final int MAX_CONN_TOTAL = 100;
    /**
     * With 20 per route and 100 in total, at most five routes can use their full per-route share
     * at once.
     */
    public static final int MAX_CONN_PER_ROUTE = 20;

    /**
     * HTTP client interceptor names
     */
    public enum Interceptors {

        /**
         * ISC signature request interceptor to be used
         */
        ISC_REQUEST_INTERCEPTOR("com.zoho.logs.logclient.http.ISCSignatureRequestInterceptorV2"),

        /**
         * Proxy server signature request interceptor to be used
         */
        PROXY_REQUEST_INTERCEPTOR("com.zoho.logs.logclient.http.ProxyRequestInterceptorV2"),

        /**
         * OAuth token request interceptor
         */
        OAUTH_REQUEST_INTERCEPTOR("com.zoho.queue.kafka.util.interceptor.OAuthRequestInterceptor");

        private String interceptor;

        /**
         * Initializes interceptor name
         * @param interceptorName interceptor name
         */
        Interceptors(String interceptorName) {
            interceptor = interceptorName;
        }

        /**
         * Fully qualified class name, meant to be passed to getRequestInterceptor, which loads it
         * reflectively.
         */
        public String getInterceptorClass() {
            return interceptor;
        }
    }

    /**
     * Generates connection manager with ConnectionConfig
     * Set maxConnectionPerRoute and totalMaxConnection as default
     * @param conConfig ConnectionConfig which will be used to establish connection.
     * @return PoolingHttpClientConnectionManager
     */
    public static PoolingHttpClientConnectionManager getDefaultConnectionManager(ConnectionConfig conConfig) {
        // Uses the class limits of 20 per route and 100 in total.
        return getConnectionManager(conConfig, MAX_CONN_PER_ROUTE, MAX_CONN_TOTAL);
    }

    /**
     * Generates Default ConnectionConfig
     * Set socket and connection timeout as default
     * @return ConnectionConfig
     */
    public static ConnectionConfig getDefaultConnectionConf(){
        return getConnectionConf(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /**
     * Generates default request Config, set default timeout value for establishing connection manager.
     * Allow to set differnet fields of requestConfig.
     * @return RequestConfig
     */
    public static RequestConfig.Builder getDefaultRequestConf(){
        // A builder is returned so callers can set other fields before calling build().
        return getRequestConf(DEFAULT_TIMEOUT);
    }

    /**
     * Generates ConnectionConfig with given timeout params
     * @param socketTimeout int value to create socket timeout
     * @param connectTimeout int value to create connect timeout
     * @return ConnectionConfig
     */
    public static ConnectionConfig getConnectionConf(Integer socketTimeout, Integer connectTimeout){
        ConnectionConfig.Builder configBuilder = ConnectionConfig.custom();
        // The Integer arguments are unboxed, so a null timeout throws NullPointerException.
        configBuilder.setSocketTimeout(Timeout.ofMilliseconds(socketTimeout));
        configBuilder.setConnectTimeout(Timeout.ofMilliseconds(connectTimeout));
        return configBuilder.build();
    }


    /**
     * Generates PoolingHttpClientConnectionManager
     * @param conConfig ConnectionConfig will be used to establish the connection
     * @param maxConnectionPerRoute max number of connection per host
     * @param totalMaxConnection total max allowed number of connection
     * @return PoolingHttpClientConnectionManager
     */
    public static PoolingHttpClientConnectionManager getConnectionManager(ConnectionConfig conConfig,
                                                                          Integer maxConnectionPerRoute,
                                                                          Integer totalMaxConnection){
        return getConnectionManagerBuilder(conConfig, maxConnectionPerRoute, totalMaxConnection).build();
    }

    /**
     * Generates PoolingHttpClientConnectionManagerBuilder with ConnectionConfig
     * Set maxConnectionPerRoute and totalMaxConnection as default
     * @param conConfig ConnectionConfig will be used to establish the connection
     * @return PoolingHttpClientConnectionManagerBuilder
     */
    public static PoolingHttpClientConnectionManagerBuilder getConnectionManagerBuilder(ConnectionConfig conConfig){
        return getConnectionManagerBuilder(conConfig, MAX_CONN_PER_ROUTE, MAX_CONN_TOTAL);
    }

    /**
     * Generates PoolingHttpClientConnectionManager Builder
     * generates with isolated SSL context
     * @param conConfig ConnectionConfig will be used to establish the connection
     * @param maxConnectionPerRoute max number of connection per host
     * @param totalMaxConnection total max allowed number of connection
     * @return PoolingHttpClientConnectionManagerBuilder
     */
    public static PoolingHttpClientConnectionManagerBuilder getConnectionManagerBuilder(ConnectionConfig conConfig,
                                                                                        Integer maxConnectionPerRoute,
                                                                                        Integer totalMaxConnection){
        PoolingHttpClientConnectionManagerBuilder pollingBuilder = PoolingHttpClientConnectionManagerBuilder.create();
        pollingBuilder.setDefaultConnectionConfig(conConfig);
        // The builder takes the per-route and total limits as given and does not check that the
        // route limit fits within the total.
        pollingBuilder.setMaxConnPerRoute(maxConnectionPerRoute);
        pollingBuilder.setMaxConnTotal(totalMaxConnection);

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // random source, while its session cache stays separate from the JVM default context.
            sslContext.init(null, null, null);
            // The TLS session cache is sized at twice the per-route limit (20 per route gives 40
            // cached sessions), and the session timeout is in seconds, so 86400 keeps a session
            // resumable for one day.
            sslContext.getClientSessionContext().setSessionCacheSize(maxConnectionPerRoute * 2);
            sslContext.getClientSessionContext().setSessionTimeout(86400);
            ClientTlsStrategyBuilder tlsStrategyBuilder = ClientTlsStrategyBuilder.create();
            tlsStrategyBuilder.setSslContext(sslContext);
            pollingBuilder.setTlsSocketStrategy(tlsStrategyBuilder.buildClassic());
        } catch (Exception e) {
            // On any failure the builder is still returned with pool sizes and connection config
            // set; it just has no custom TLS strategy.
            LOGGER.log(Level.WARNING, "Failed to create isolated SSL context for connection manager, falling back to JVM default", e);
        }

        return pollingBuilder;
    }

    /**
     * Generates request Config with given timeout param
     * Allow to set differnet fields of requestConfig.
     * @param requestTimeout int value to set connection request timeout
     * @return RequestConfig.Builder
     */
    public static RequestConfig.Builder getRequestConf(Integer requestTimeout){
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        // Only the wait for a pooled connection is set here; socket and connect timeouts come from
        // ConnectionConfig.
        requestBuilder.setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeout));
        return requestBuilder;
    }

    /**
     * Configure proxy server and corresponding credentials in the HttpClientBuilder
     * @param httpClientBuilder builder instance
     * @param proxyHost proxy server's host
     * @param proxyPort proxy server's port
     * @param proxyUser proxy user
     * @param proxyPass proxy password
     */
    public static void configureProxy(HttpClientBuilder httpClientBuilder, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        httpClientBuilder.setProxy(proxy);
        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy host and port only. A null proxyPass throws
        // NullPointerException here, unlike applyProxyCredentials, which silently skips nulls.
        credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser, proxyPass.toCharArray()));
        httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
    }

    /**
     * Get request interceptors declared for the component.
     * @param interceptorClass interceptor class name
     * @return instance of interceptor
     */
    public static HttpRequestInterceptor getRequestInterceptor(String interceptorClass) {
        try {
            // The interceptor class needs an accessible no-argument constructor to be created
            // here.
            Class<? extends HttpRequestInterceptor> dcCommInterceptorClass = ReflectionUtil.getClassWithoutInit(interceptorClass);
            return dcCommInterceptorClass.newInstance();
        } catch (ClassNotFoundException cnfe){
            // A missing class is logged at INFO and any other failure at SEVERE; both return null,
            // so callers must handle a null interceptor.
            LOGGER.log(Level.INFO, "Exception in loading dc comm interceptor {0}", new Object[]{cnfe});
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in loading dc comm interceptor", e);
            return null;
        }
    }

    /**
     * Appends protocol if not present in the domain
     * @param domain domain
     * @param isHttps is protocol https
     * @return domain appended with protocol
     */
    public static String appendProtocolIfNotPresent(String domain, boolean isHttps) {
        // Fails fast on null or empty input, so callers never get a bare protocol prefix back.
        if (StringUtil.isEmptyOrNull(domain)) {
            throw new IllegalArgumentException("Domain cannot be empty or null.");
        }
        // Any domain whose text begins with "http" is returned unchanged, and isHttps is ignored
        // for it.
        if (domain.startsWith("http")) {
            return domain;
        }
        String protocol = (isHttps ? "https://" : "http://");
        return protocol + domain;
    }

    /**
     * Create new http request
     * @param method - HTTP request method in enum
     * @param requestPath - Request Path
     * @return HttpUriRequest object based on the given request Method Type
     * @throws URISyntaxException
     */
    public static HttpUriRequestBase constructHttpRequest(HTTPConstants.HTTPMethods method, String requestPath, List<NameValuePair> params)
            throws URISyntaxException {
        // GET and DELETE carry params in the query string; POST and PUT send them as a UTF-8
        // form-encoded body. A null method throws NullPointerException here.
        switch (method) {
            case GET:
                return new HttpGet(new URIBuilder(requestPath).addParameters(params).build());
            case POST:
                HttpUriRequestBase httpRequest = new HttpPost(requestPath);
                httpRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
                return httpRequest;
            case PUT:
                httpRequest = new HttpPut(requestPath);
                httpRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
                return httpRequest;
            case DELETE:
                return new HttpDelete(new URIBuilder(requestPath).addParameters(params).build());
        }
        // Any method without a case above returns null, so callers must check the result.
        return null;
    }

    /**
     * Calculates backoff time given the backoffRate and retry count
     * Result = initialTimeout*(backoffRate^retryCount)
     * @param initialTimeout initial backoff time
     * @param backOffRate backoff rate
     * @param retryCount current retry count
     * @param maxTimeout max allowed timeout
     * @return next backoff time
     */
    public static long getExponentialNextBackOff(int initialTimeout, float backOffRate, int retryCount, long maxTimeout) {
        // Example: initialTimeout 1000, rate 2, retryCount 3 gives 1000 * 2^3 = 8000. Results
        // above maxTimeout, or negative ones (from a negative timeout or rate), are replaced by
        // maxTimeout.
        long duration = (long) (initialTimeout* Math.pow(backOffRate, retryCount));
        return (duration > maxTimeout || duration < 0) ? maxTimeout : duration;
    }

    /**
     * Calculates backoff time given the backoffRate and retry count
     * Result = initialTimeout+(backoffRate*initialTimeout*retryCount)
     * @param initialTimeout initial backoff time
     * @param backOffRate backoff rate
     * @param retryCount current retry count
     * @param maxTimeout max allowed timeout
     * @return next backoff time
     */
    public static long getNextBackOff(int initialTimeout, float backOffRate, int retryCount, long maxTimeout) {
        // Linear growth. Example: initialTimeout 1000, rate 0.5, retryCount 3 gives 1000 + 500 * 3
        // = 2500, capped at maxTimeout.
        long returnValue = (long) initialTimeout + (long) ((initialTimeout*backOffRate) * (long) retryCount);
        return (returnValue > maxTimeout)? maxTimeout : returnValue;
    }

    /**
     * Calculates backoff time given the retry count (backoff rate = 0.5)
     * Result = initialTimeout+0.5*initialTimeout*retryCount
     * @param initialTimeout initial backoff time
     * @param retryCount current retry count
     * @param maxTimeout max allowed timeout
     * @return next backoff time
     */
    public static long getNextBackOff(int initialTimeout, int retryCount, long maxTimeout) {
        // With the fixed 0.5 rate, each retry adds half the initial timeout: 1000 ms grows 1000,
        // 1500, 2000, and so on.
        return getNextBackOff(initialTimeout, 0.5f, retryCount, maxTimeout);
    }

    /**
     * Extract response as byte[] from response
     * @param response response from server
     * @return byte[] read
     * @throws IOException
     */
    public static byte[] getResponse(ClassicHttpResponse response) throws IOException {
        // Reads the whole entity into memory and leaves the stream open; the response must have an
        // entity, or this throws NullPointerException.
        return ByteStreams.toByteArray(response.getEntity().getContent());
    }

    /**
     * Handles closing of connection
     * @param response response from server
     * @throws Exception
     */
    public static void closeResponse(CloseableHttpResponse response) throws Exception {
        if(response == null) return;
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Closing the content stream before the response lets the client release the
                // connection for reuse; the finally block still closes the response if this
                // throws.
                entity.getContent().close();
            }
        } finally {
            response.close();
        }
    }

    public static Map<String, Object> toMap(HttpRoute route , PoolStats stats) {
        Map<String, Object> routeStat = toMap(stats);
        // Adds the route text beside the pool counters of that route.
        routeStat.put("ROUTE", route.toString());
        return routeStat;
    }

    public static Map<String, Object> toMap(PoolStats stats) {
        // A mutable map is returned so the route overload can add its ROUTE key.
        Map<String, Object> routeStat = Maps.newHashMap();
        routeStat.put("LEASED", stats.getLeased());
        routeStat.put("PENDING", stats.getPending());
        routeStat.put("AVAILABLE", stats.getAvailable());
        routeStat.put("MAX", stats.getMax());
        return routeStat;
    }

    /**
     * Applies proxy credentials to the given HTTP client context.
     * @param context The HTTP client context in which the credentials are to be applied.
     * @param proxyHost The proxy host for which the credentials are being set.
     * @param userName The username for proxy authentication.
     * @param password The password for proxy authentication.
     */
    public static void applyProxyCredentials(HttpClientContext context, HttpHost proxyHost, String userName, String password) {
        // Any null argument makes this a no-op, and the context keeps whatever credentials it
        // already had.
        if(context == null || proxyHost == null || userName == null || password == null) {
            return;
        }
        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(new AuthScope(proxyHost),new UsernamePasswordCredentials(userName, password.toCharArray()));
        // This replaces any credentials provider already on the context, and it applies only to
        // requests run with this context.
        context.setCredentialsProvider(credsProvider);
    }
}
