/*
 * Builds one pooled Apache HttpClient per subclass instance, registers it in a static map keyed by
 * the subclass's simple name, and sends requests through it. The constructor calls createClient,
 * which applies the defaults and then the subclass hook applyCustomConfiguration before building.
 * Each execute variant rejects a null request, runs the RequestValidator, and routes the request
 * through an external proxy unless it targets a private address (and is not user-controlled) or
 * skipExternalProxy is set. Only then is the request executed. executeWithAuth adds authentication
 * and one retry on 401, and executeStreaming hands the open body stream to a caller handler. The
 * proxy settings are loaded by reflection on the first proxied request and reused afterwards.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.network.IPUtil;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.http.auth.HttpAuthHandler;
import com.zoho.logs.common.util.http.security.RequestValidator;
import com.zoho.logs.shaded.com.google.common.collect.Lists;
import com.zoho.logs.shaded.org.apache.hc.client5.http.HttpRoute;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.config.RequestConfig;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.classic.HttpClients;
import com.zoho.logs.shaded.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.hc.core5.http.ClassicHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpEntity;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpException;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpHost;
import com.zoho.logs.shaded.org.apache.hc.core5.http.io.HttpClientResponseHandler;
import com.zoho.logs.shaded.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.zoho.logs.shaded.org.apache.hc.core5.pool.PoolStats;
import com.zoho.logs.shaded.org.apache.hc.core5.util.TimeValue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HttpClientFactory {

    /**
     * Called only for 2xx responses. inputStream is null when the response has no entity, and it
     * is closed as soon as handle returns, so the body must be fully consumed inside handle.
     */
    public interface StreamResponseHandler<T> {
        T handle(ClassicHttpResponse response, InputStream inputStream) throws IOException;
    }
    protected static final Logger LOGGER = Logger.getLogger(HttpClientFactory.class.getName());

    /**
     * Built once in the constructor and shared by every execute call on this instance.
     */
    protected final CloseableHttpClient client;

    /**
     * Assigned through setConnectionManager while the client is being built. The pool statistics
     * methods read the same pool the client uses.
     */
    protected PoolingHttpClientConnectionManager connectionManager;

    protected RequestConfig requestConfig;

    /**
     * Field initializers run before the constructor body, so the validator exists before
     * createClient. A subclass override of createRequestValidator runs before that subclass's own
     * fields are set.
     */
    protected final RequestValidator requestValidator = createRequestValidator();

    /**
     * Stays null until initializeExternalProxyConfiguration succeeds. A non-null value also serves
     * as the "already loaded" marker.
     */
    protected volatile HttpHost externalProxyHost;
    protected String externalProxyUserName;
    protected String externalProxyPassword;

    /**
     * When true, applyProxyConfigurationForRequest returns before any DNS lookup or proxy loading,
     * whatever isUserControlled says.
     */
    protected boolean skipExternalProxy;

    /**
     * Keyed by getClass().getSimpleName(), so a second instance of the same subclass overwrites
     * the first entry. Subclasses in different packages that share a simple name also collide.
     */
    protected static ConcurrentMap<String, HttpClientFactory> httpClientsMap  = new ConcurrentHashMap<>();

    private static final String EXTERNAL_PROXY_USERNAME_KEY = "zcp.external.proxy.username";
    private static final String EXTERNAL_PROXY_PASSWORD_KEY = "zcp.external.proxy.password";
    private static final String EXTERNAL_PROXY_PRIMARY_SERVER_KEY = "zcp.external.proxy.primary.server";
    private static final String EXTERNAL_PROXY_PORT_KEY = "zcp.external.proxy.port";

    private static final String DEFAULT_EXTERNAL_PROXY_HOST = "external-proxy";
    private static final int DEFAULT_EXTERNAL_PROXY_PORT = 3128;

    private static final String SAS_CONFIGURATION_CLASS = "com.zoho.conf.Configuration";

    private static final int SC_UNAUTHORIZED = 401;

    private static final int STREAM_BUFFER_SIZE = 8192;

    /**
     * Any failure while building is wrapped as UNABLE_TO_CREATE_HTTP_CLIENT_INSTANCE. Registration
     * comes after the client is built, so a failed instance never enters the map.
     */
    protected HttpClientFactory() throws LogException {
        try {
            client = createClient();
            httpClientsMap.put(getClass().getSimpleName(), this);
        } catch (Exception e) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.UNABLE_TO_CREATE_HTTP_CLIENT_INSTANCE, "Exception while creating HTTP client instance", e);
        }
    }

    /**
     * Keeps the field and the builder on the same pool. Because the subclass hook runs after the
     * defaults, calling this from applyCustomConfiguration replaces the default pool.
     */
    protected void setConnectionManager(PoolingHttpClientConnectionManager connectionManager, HttpClientBuilder clientBuilder) {
        this.connectionManager = connectionManager;
        clientBuilder.setConnectionManager(connectionManager);
    }

    /**
     * Same pairing as setConnectionManager: the field records the default config that the builder
     * is given.
     */
    protected void setRequestConfig(RequestConfig requestConfig, HttpClientBuilder clientBuilder) {
        this.requestConfig = requestConfig;
        clientBuilder.setDefaultRequestConfig(requestConfig);
    }

    /**
     * Order matters: defaults are applied first so that anything the subclass sets on the same
     * builder wins. Subclass instance fields still hold their default values while the hook runs,
     * since this executes inside the superclass constructor.
     */
    private CloseableHttpClient createClient() throws Exception {
        HttpClientBuilder clientBuilder = HttpClients.custom();
        applyDefaultClientConfiguration(clientBuilder);
        applyCustomConfiguration(clientBuilder);
        return clientBuilder.build();
    }

    private void applyDefaultClientConfiguration(HttpClientBuilder clientBuilder) {
        setConnectionManager(HttpClientUtil.getDefaultConnectionManager(HttpClientUtil.getDefaultConnectionConf()), clientBuilder);
        setRequestConfig(HttpClientUtil.getDefaultRequestConf().build(), clientBuilder);
        // Starts the builder's background evictor, which closes pooled connections that have been
        // idle for more than 5 seconds.
        clientBuilder.evictIdleConnections(TimeValue.ofSeconds(5));
        clientBuilder.disableCookieManagement();
        // With retries disabled, I/O failures reach the caller at once. The 401 retry in
        // executeWithAuth is the only retry this class performs.
        clientBuilder.disableAutomaticRetries();
        clientBuilder.disableContentCompression();
        clientBuilder.setUserAgent(getClass().getSimpleName());
    }

    /**
     * Reads four settings by calling static methods by reflection on the class named by
     * SAS_CONFIGURATION_CLASS. The host and port fall back to the default constants, while the
     * username and password have no default and may be null. If anything fails, the host stays
     * null, so the next proxied request tries again and then fails with PROXY_UNAVAILABLE.
     */
    protected void initializeExternalProxyConfiguration() {
        if (externalProxyHost != null) {
            return;
        }
        try {
            Class<?> confClass = ReflectionUtil.getClassWithoutInit(SAS_CONFIGURATION_CLASS);
            Method getStringMethod = ReflectionUtil.getMethod(confClass, "getString", String.class);
            Method getStringWithDefaultMethod = ReflectionUtil.getMethod(confClass, "getString", String.class, String.class);
            Method getIntegerMethod = ReflectionUtil.getMethod(confClass, "getInteger", String.class, int.class);

            externalProxyUserName = (String) getStringMethod.invoke(null, EXTERNAL_PROXY_USERNAME_KEY);
            externalProxyPassword = (String) getStringMethod.invoke(null, EXTERNAL_PROXY_PASSWORD_KEY);
            String proxyHost = (String) getStringWithDefaultMethod.invoke(null, EXTERNAL_PROXY_PRIMARY_SERVER_KEY, DEFAULT_EXTERNAL_PROXY_HOST);
            int proxyPort = (int) getIntegerMethod.invoke(null, EXTERNAL_PROXY_PORT_KEY, DEFAULT_EXTERNAL_PROXY_PORT);
            // Assigned last, so the host only becomes non-null once every value has been read
            // without an exception.
            externalProxyHost = new HttpHost(proxyHost, proxyPort);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while loading External proxy configuration", e);
        } catch (Error error) {
            LOGGER.log(Level.SEVERE, "Error while loading external proxy configuration", error);
        }
    }

    protected RequestValidator createRequestValidator() {
        return RequestValidator.getInstance();
    }

    /**
     * May throw any Exception, and the constructor wraps it into HttpClientException.
     */
    protected abstract void applyCustomConfiguration(HttpClientBuilder clientBuilder) throws Exception;

    /**
     * Looks up moduleSpecificOverride using the exact runtime classes of the two builders and
     * invokes it statically, letting it mutate them in place. A missing class or method, or a
     * failure inside the call, is logged at INFO and the builders are left as they were.
     */
    protected static void builderModCallback(RequestConfig.Builder requestConfigBuilder, HttpClientBuilder httpClientBuilder) {
        try {
            Class moduleManagerClass = ReflectionUtil.getClassWithoutInit("com.zoho.logs.module.LogsModuleManagerV2");
            Method method = moduleManagerClass.getMethod("moduleSpecificOverride", requestConfigBuilder.getClass(), httpClientBuilder.getClass());
            method.invoke(null, requestConfigBuilder, httpClientBuilder);
        } catch(ClassNotFoundException cnfe) {
            LOGGER.log(Level.INFO, "Exception during builder mod callback {0}", new Object[]{cnfe});
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LOGGER.log(Level.INFO, "Exception during builder mod callback", e);
        }
    }

    /**
     * Closes the client but leaves its entry in httpClientsMap.
     */
    public void closeClient() throws IOException {
        client.close();
    }

    public static Map<String, HttpClientFactory> getHttpClientsList() {
        // A read-only view backed by the live map, so instances registered later show through it.
        return Collections.unmodifiableMap(httpClientsMap);
    }

    public PoolStats getTotalConnectionStats(){
        return connectionManager.getTotalStats();
    }

    /**
     * Example: a pool holding connections to two routes yields three maps. The first is the
     * pool-wide total tagged ROUTE=ALL, followed by one map per route.
     */
    public List<Map<String, Object>> getConnectionStatsPerRoute(){
        List<Map<String, Object>> allRouteStats = Lists.newArrayList();
        Map<String, Object> totalStats = HttpClientUtil.toMap(connectionManager.getTotalStats());
        totalStats.put("ROUTE", "ALL");
        allRouteStats.add(totalStats);

        for(HttpRoute route : connectionManager.getRoutes()) {
            PoolStats stats = connectionManager.getStats(route);
            allRouteStats.add(HttpClientUtil.toMap(route, stats));
        }
        return allRouteStats;
    }

    /**
     * Overloads default isUserControlled to false and create a fresh context per call.
     */
    public CustomHttpResponse execute(HttpUriRequestBase request) throws IOException, LogException {
        return execute(request, HttpClientContext.create(), false);
    }

    public CustomHttpResponse execute(HttpUriRequestBase request, boolean isUserControlled) throws IOException, LogException {
        return execute(request, HttpClientContext.create(), isUserControlled);
    }

    public CustomHttpResponse execute(HttpUriRequestBase request, HttpClientContext context) throws IOException, LogException {
        return execute(request, context, false);
    }

    /**
     * Validation comes before proxy handling, so an invalid request never triggers the DNS lookup
     * in isRequestInternalToDC.
     */
    public CustomHttpResponse execute(HttpUriRequestBase request, HttpClientContext context, boolean isUserControlled) throws LogException, IOException {
        if(request == null) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "HTTP request is null");
        }

        RequestValidator.ValidationResult validationResult = requestValidator.validate(request);
        if(validationResult.isInvalid()) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "HTTP request validation failed: " + validationResult.getErrorMessage());
        }

        applyProxyConfigurationForRequest(request, context, isUserControlled);
        // Passing a response handler lets the client release the connection back to the pool once
        // CustomResponseHandler returns.
        return client.execute(request, context, new CustomResponseHandler());
    }

    /**
     * Authentication is applied before the proxy settings and before sending. On a 401, the
     * handler decides whether to retry. At most one retry is made, a second 401 is returned as is,
     * and the retry reuses the same request, proxy config and context.
     */
    public CustomHttpResponse executeWithAuth(HttpUriRequestBase request, HttpClientContext context, boolean isUserControlled, HttpAuthHandler authHandler) throws IOException, LogException {
        if(request == null) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "HTTP request is null");
        }
        if(authHandler == null) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "AuthHandler is null");
        }

        RequestValidator.ValidationResult validationResult = requestValidator.validate(request);
        if(validationResult.isInvalid()) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "HTTP request validation failed: " + validationResult.getErrorMessage());
        }

        try {
            authHandler.applyAuth(request, this);
        } catch (Exception e){
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.AUTH_HANDLER_FAILED, "AuthHandler.applyAuth() failed", e);
        }

        applyProxyConfigurationForRequest(request, context, isUserControlled);
        CustomHttpResponse response = client.execute(request, context, new CustomResponseHandler());

        // Failures in onUnauthorized, in the second applyAuth, and even an IOException from the
        // retried execute are all wrapped as AUTH_HANDLER_FAILED.
        if(response.getStatusCode() == SC_UNAUTHORIZED)  {
            try {
                if(authHandler.onUnauthorized(request, response)) {
                    authHandler.applyAuth(request, this);
                    response = client.execute(request, context, new CustomResponseHandler());
                }
            } catch (Exception e) {
                throw new HttpClientException(HttpClientException.HttpClientErrorCodes.AUTH_HANDLER_FAILED, "AuthHandler.onUnauthorized() failed during 401 retry", e);
            }
        }
        return response;
    }

    public CustomHttpResponse executeWithAuth(HttpUriRequestBase request, boolean isUserControlled, HttpAuthHandler authHandler) throws IOException, LogException {
        return executeWithAuth(request, HttpClientContext.create(), isUserControlled, authHandler);
    }

    public <T> T executeStreaming(HttpUriRequestBase request, boolean isUserControlled,StreamResponseHandler<T> handler) throws IOException, LogException {
        return executeStreaming(request, HttpClientContext.create(), isUserControlled, handler);
    }

    /**
     * Same checks and proxy routing as execute. A non-2xx status reaches the caller as an
     * IOException thrown by StreamingHttpHandler rather than as a response.
     */
    public <T> T executeStreaming(HttpUriRequestBase request, HttpClientContext context, boolean isUserControlled, StreamResponseHandler<T> handler) throws IOException, LogException {
        if (request == null) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "HTTP request is null");
        }
        if (handler == null) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "StreamResponseHandler is null");
        }

        RequestValidator.ValidationResult validationResult = requestValidator.validate(request);
        if (validationResult.isInvalid()) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.REQUEST_VALIDATION_FAILED, "HTTP request validation failed: " + validationResult.getErrorMessage());
        }

        applyProxyConfigurationForRequest(request, context, isUserControlled);
        return client.execute(request, context, new StreamingHttpHandler<>(handler));
    }

    protected void applyProxyConfigurationForRequest(HttpUriRequestBase request, HttpClientContext context, boolean isUserControlled) throws LogException {
        // User-controlled targets always go through the external proxy; others only when not internal to the DC
        if(request == null || (!isUserControlled && isRequestInternalToDC(request)) || skipExternalProxy) {
            return;
        }
        initializeExternalProxyConfiguration();
        if(externalProxyHost == null) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCodes.PROXY_UNAVAILABLE, "External proxy configuration is not available");

        }
        setExternalProxy(request, context);
    }

    /**
     * Copies any existing request config so its other settings survive and only the proxy changes.
     * Credentials are stored in the given context against the proxy host, so that same context
     * must be passed to execute.
     */
    protected void setExternalProxy(HttpUriRequestBase request, HttpClientContext context) {
        RequestConfig originalRequestConfig = request.getConfig();
        RequestConfig.Builder requestConfigBuilder = originalRequestConfig == null ? RequestConfig.custom() : RequestConfig.copy(originalRequestConfig);
        requestConfigBuilder.setProxy(externalProxyHost);
        HttpClientUtil.applyProxyCredentials(context, externalProxyHost, externalProxyUserName, externalProxyPassword);
        request.setConfig(requestConfigBuilder.build());
        LOGGER.log(Level.FINE, "External proxy applied for request: {0} {1} via {2}",new Object[]{request.getMethod(), request.getRequestUri(), externalProxyHost});

    }

    /**
     * Resolves the host through DNS and checks the single returned address. Any failure, such as a
     * missing host, a bad URI or an unknown host, counts as not internal.
     */
    private boolean isRequestInternalToDC(HttpUriRequestBase request) {
        try {
            URI requestUri = request.getUri();
            InetAddress resolvedAddress = InetAddress.getByName(requestUri.getHost());
            return IPUtil.isPrivateIP(resolvedAddress.getHostAddress());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The entity is drained in finally, even when construction throws, so the pooled connection
     * can be reused. CustomHttpResponse must therefore read whatever it needs inside its
     * constructor.
     */
    class CustomResponseHandler implements HttpClientResponseHandler<CustomHttpResponse> {
        @Override
        public CustomHttpResponse handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
            try {
                return new CustomHttpResponse(response);
            } finally {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    private class StreamingHttpHandler<T> implements HttpClientResponseHandler<T> {
        private final StreamResponseHandler<T> streamHandler;

        public StreamingHttpHandler(StreamResponseHandler<T> streamHandler) {
            this.streamHandler = streamHandler;
        }

        @Override
        public T handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
            int statusCode = response.getCode();
            HttpEntity entity = response.getEntity();

            // Example: a 404 with a 5000-byte body gives a preview of its first 2048 bytes
            // followed by "... [truncated]". A chunked body is marked as truncated even when it is
            // shorter.
            if (statusCode < 200 || statusCode >= 300) {
                String errorPreview = "";
                if (entity != null) {
                    try (InputStream is = entity.getContent()) {
                        byte[] buffer = is.readNBytes(2048);
                        errorPreview = new String(buffer, StandardCharsets.UTF_8);
                        if (entity.getContentLength() > 2048L || entity.isChunked()) {
                            errorPreview += "... [truncated]";
                        }
                    } catch (Exception e) {
                        errorPreview = "[Could not read error body]";
                    }
                }

                // Draining the rest before throwing lets the connection be released to the pool
                // instead of being left with unread data.
                EntityUtils.consumeQuietly(entity);
                throw new IOException("HTTP request failed with status " + statusCode + ". Body preview: " + errorPreview.trim());
            }
            // For example, a 204 has no entity, and the handler receives a null stream.
            if (entity == null) {
                return streamHandler.handle(response, null);
            }
            // try-with-resources closes the stream when handle returns or throws, which also
            // completes consumption of the entity for the pool.
            try (InputStream inputStream = entity.getContent()) {
                return streamHandler.handle(response, inputStream);
            }
        }
    }
}
