package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.date.DurationUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.common.util.http.HttpRequestBuilder;
import com.zoho.logs.common.util.http.NoProxyHttpClient;
import com.zoho.logs.common.util.http.PlainHttpClient;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.hc.core5.http.NameValuePair;
import com.zoho.logs.shaded.org.apache.hc.core5.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralized OAuth2 token management.
 * <p>
 * This class caches access tokens keyed by ({@link OAuthCredentials#hash()}, {@link OAuthCredentials#equal}),
 * that is the four-field composite (clientId, clientSecret, refreshToken, tokenEndpoint). Two
 * callers with different IAM domains but the same other fields will share a cache entry; two callers
 * with different OAuth client ids but the same other fields will not.
 * </p>
 */
public class OAuth2TokenManager {

    private static final Logger LOGGER = Logger.getLogger(OAuth2TokenManager.class.getName());

    /**
     * Cache size and expiration.
     */
    private static final long CACHE_MAX_SIZE = 100;
    /**
     * This is a cache lifetime, separate from the token's own lifetime. A shorter-lived token is
     * replaced earlier by the expiry check in getCachedAccessToken. A longer-lived token is still
     * fetched again once this two-hour write age is reached.
     */
    private static final int CACHE_EXPIRE_HOURS = 2;

    /**
     * Expiry safety margin in MS (for token transmission time etc).
     */
    private static final long EXPIRY_SAFETY_MARGIN_MS = 30000L;

    /**
     * OAuth2 endpoint and parameter constants.
     */
    public static final String ACCESS_TOKEN_URI = "/oauth/v2/token";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String GRANT_TYPE = "grant_type";
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES_IN = "expires_in";
    private static final String EXPIRES_IN_SEC = "expires_in_sec";

    /**
     * IAM error codes returned with HTTP 200.
     */
    private static final String IAM_ERROR_FIELD = "error";
    /**
     * These codes arrive in a body whose HTTP status already counted as success, so they are only
     * caught by validateATResponse.
     */
    private static final String IAM_ERROR_INVALID_CODE = "invalid_code";
    private static final String IAM_ERROR_INVALID_CLIENT = "invalid_client";
    private static final String IAM_ERROR_INVALID_CLIENT_SECRET = "invalid_client_secret";

    /**
     * Whether the caller knowingly bypasses the proxy (i.e. SkipProxy=true) by default.
     */
    private static final boolean DEFAULT_IS_USER_CONTROLLED = false;


    private static final boolean SKIP_PROXY = true;



    /**
     * Cache for storing and retrieving access tokens keyed on {@link OAuthCredentials}.
     */
    private static final LoadingCache<OAuthCredentials, AccessTokenWrapper> OAUTH_CREDENTIALS_TO_ACCESS_TOKEN = buildOAuthCredentialsCache();

    private static LoadingCache<OAuthCredentials, AccessTokenWrapper> buildOAuthCredentialsCache() {
        CacheName accessTokenCacheName = CacheFactory.formName(OAuth2TokenManager.class, "oAuthClientSecretAndRefreshToken");
        CacheFactory.CacheBuilder<OAuthCredentials, AccessTokenWrapper> builder = CacheFactory.newCache(accessTokenCacheName);
        return builder.maximumSize(CACHE_MAX_SIZE)
            .expireAfterWrite(CACHE_EXPIRE_HOURS, TimeUnit.HOURS)
            .build(new OAuthCredentialsToAccessTokenLoader());
    }

    /**
     * Generates a new OAuth access token on a cache miss. Selects the proxy-bypassing client
     * when the caller opted in via {@code SkipProxy=true}.
     */
    private static class OAuthCredentialsToAccessTokenLoader implements CacheLoader<OAuthCredentials, AccessTokenWrapper> {
        @Override
        public AccessTokenWrapper load(OAuthCredentials oAuthCredentials) throws Exception {
            // Failures thrown here come out of the cache lookup in getCachedAccessToken.
            return generateAccessToken(oAuthCredentials, resolveTokenFetchClient(oAuthCredentials));
        }
    }

    /**
     * Resolves the HTTP client used for token fetches, honoring caller-supplied settings.
     * <ol>
     *   <li>{@code tokenClient} — used unconditionally if present; otherwise</li>
     *   <li>{@code skipProxy == true} → {@link NoProxyHttpClient}; otherwise</li>
     *   <li>{@link PlainHttpClient}.</li>
     * </ol>
     */
    private static HttpClientFactory resolveTokenFetchClient(OAuthCredentials oAuthCredentials) throws LogException {
        // An explicit client takes precedence even when skipProxy is true or a proxy context is
        // set. A proxy context is still passed as the request context in generateAccessToken.
        HttpClientFactory explicit = oAuthCredentials.getTokenClient();
        if (explicit != null) {
            return explicit;
        }
        return oAuthCredentials.isSkipProxy() ? NoProxyHttpClient.getInstance() : PlainHttpClient.getInstance();
    }

    // ==================== Public API Methods ====================

    /**
     * Gets a cached or newly generated access token (uri = ACCESS_TOKEN_URI, injectedClient = null).
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain) throws Exception {
        return getCachedAccessToken(clientId, clientSecret, refreshToken, iamDomain, ACCESS_TOKEN_URI);
    }

    /**
     * Gets a cached or newly generated access token with a custom URI (injectedClient = null).
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @param uri          Token endpoint URI
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain, String uri) throws Exception {
        // Both nulls lead to skipProxy false and the PlainHttpClient, unless the entry was already
        // loaded by another overload.
        return getCachedAccessToken(clientId, clientSecret, refreshToken, iamDomain, uri, null, null);
    }

    /**
     * Gets a cached or newly generated access token with a custom URI.
     * When {@code proxyContext} is non-null, {@code SkipProxy} is treated as {@code true}.
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @param uri          Token endpoint URI
     * @param proxyContext Optional explicit proxy context(null for non-proxy client)
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain, String uri, HttpClientContext proxyContext) throws Exception {
        // A non-null context forces the proxy-bypassing client. This applies only on a cache miss,
        // because the context is not part of the key.
        return getCachedAccessToken(clientId, clientSecret, refreshToken, iamDomain, uri, proxyContext != null, null, proxyContext);
    }

    /**
     * Gets a cached or newly generated access token and injectedClient.
     * when tokenClient != null fetch with tokenClient else fetch with skipproxy based httpclient
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @param uri          Token endpoint URI
     * @param tokenClient  network HttpClient used to fetch token
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain, String uri, HttpClientFactory tokenClient) throws Exception {
        // skipProxy is false here. It only matters when tokenClient is null, in which case
        // PlainHttpClient is used.
        return getCachedAccessToken(clientId, clientSecret, refreshToken, iamDomain, uri, false, tokenClient, null);
    }

    /**
     * Full overload: caller supplies uri, tokenClient, and proxyContext together.
     * {@code skipProxy} is {@code true} when {@code proxyContext != null}.
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @param uri          Token endpoint URI
     * @param tokenClient  network HttpClient used to fetch token (nullable)
     * @param proxyContext Proxy context for proxy-based token generation (nullable)
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain, String uri, HttpClientFactory tokenClient, HttpClientContext proxyContext) throws Exception {
        return getCachedAccessToken(clientId, clientSecret, refreshToken, iamDomain, uri, proxyContext != null, tokenClient, proxyContext);
    }

    /**
     * Most-general overload: caller supplies every knob explicitly.
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @param uri          Token endpoint URI
     * @param skipProxy    whether the token is fetched with {@link NoProxyHttpClient} instead of
     *                     {@link PlainHttpClient} when no {@code tokenClient} is given; forced to
     *                     {@code true} when {@code proxyContext} is non-null
     * @param tokenClient  network HttpClient used to fetch token (nullable)
     * @param proxyContext Proxy context for proxy-based token generation (nullable — a fresh
     *                     {@code HttpClientContext} is used when absent)
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessToken(String clientId, String clientSecret, String refreshToken,
                                                          String iamDomain, String uri, boolean skipProxy,
                                                          HttpClientFactory tokenClient, HttpClientContext proxyContext) throws Exception {
        OAuthCredentials oAuthCredentials = new OAuthCredentials(clientId, clientSecret, refreshToken, iamDomain, uri, skipProxy, tokenClient, proxyContext);
        return getCachedAccessToken(oAuthCredentials);
    }

    /**
     * Gets a cached or newly generated access token using the client credentials grant.
     * Used when the caller holds only {@code clientId} + {@code clientSecret}; no refresh token
     * is sent, so the cache key derives from {@code (clientId, clientSecret, tokenEndpoint)}.
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param iamDomain    IAM server URL
     * @param uri          Token endpoint URI
     * @param tokenClient  network HttpClient used to fetch token (nullable)
     * @param proxyContext Proxy context for proxy-based token generation (nullable)
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedClientAccessToken(String clientId, String clientSecret, String iamDomain,
                                                                String uri, HttpClientFactory tokenClient, HttpClientContext proxyContext) throws Exception {
        // A null refresh token is what switches the request to the client_credentials grant. It
        // also selects the three-field hash in OAuthCredentials.
        return getCachedAccessToken(clientId, clientSecret, null, iamDomain, uri, proxyContext != null, tokenClient, proxyContext);
    }

    /**
     * Gets a cached or newly generated access token, bypassing the proxy (uri = ACCESS_TOKEN_URI, injectedClient = null).
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @return Access token wrapper with expiry information
     * @throws Exception if token generation fails
     */
    public static AccessTokenWrapper getCachedAccessTokenNoProxy(String clientId, String clientSecret, String refreshToken, String iamDomain) throws Exception {
        // skipProxy is not part of the cache key. An entry already loaded through a non-bypassing
        // call with the same credentials is returned as is.
        OAuthCredentials oAuthCredentials = new OAuthCredentials(clientId, clientSecret, refreshToken, iamDomain, ACCESS_TOKEN_URI, true);
        return getCachedAccessToken(oAuthCredentials);
    }

    /**
     * Generates a fresh access token from IAM (uri = ACCESS_TOKEN_URI, injectedClient = null).
     *
     * @param clientId     OAuth client ID
     * @param clientSecret OAuth client secret
     * @param refreshToken OAuth refresh token
     * @param iamDomain    IAM server URL
     * @return Access token wrapper with expiry information
     * @throws LogException if token generation fails
     */
    public static AccessTokenWrapper generateAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain) throws LogException {
        // Always goes to IAM and never reads or fills the cache. It uses PlainHttpClient, the
        // default token URI and a fresh context.
        OAuthCredentials oAuthCredentials = new OAuthCredentials(clientId, clientSecret, refreshToken, iamDomain, ACCESS_TOKEN_URI);
        return generateAccessToken(oAuthCredentials);
    }

    /**
     * Drops the cached access token of these credentials, so the next get generates a new one.
     */
    public static void invalidateCachedAccessToken(String clientId, String clientSecret, String refreshToken, String iamDomain, String uri) {
        OAUTH_CREDENTIALS_TO_ACCESS_TOKEN.invalidate(new OAuthCredentials(clientId, clientSecret, refreshToken, iamDomain, uri));
    }

    // ==================== Internal Methods ====================

    /**
     * Gets access token from cache or generates a new one if not available or expired.
     */
    private static AccessTokenWrapper getCachedAccessToken(OAuthCredentials oAuthCredentials) throws Exception {
        // A cached token may outlive its own expiry because the cache only evicts on write age. An
        // expired entry is dropped and loaded once more. If the reloaded token is also already
        // expired, it is returned as is with no further retry.
        AccessTokenWrapper accessToken = CacheFactory.getValueFromCache(OAUTH_CREDENTIALS_TO_ACCESS_TOKEN, oAuthCredentials);
        // A non-positive remainder counts as expired. With the 30-second margin, any token issued
        // with expires_in of 30 seconds or less lands here straight after loading.
        if (accessToken.getExpireInMs() <= 0) {
            OAUTH_CREDENTIALS_TO_ACCESS_TOKEN.invalidate(oAuthCredentials);
            LOGGER.log(Level.FINE, "Removed the expired access token");
            accessToken = CacheFactory.getValueFromCache(OAUTH_CREDENTIALS_TO_ACCESS_TOKEN, oAuthCredentials);
        }
        return accessToken;
    }

    /**
     * Generates a new OAuth access token from IAM using {@link PlainHttpClient}.
     *
     * @param oAuthCredentials OAuth credentials containing client info and refresh token
     * @return Access token wrapper with expiry timestamp
     * @throws LogException if token generation fails
     */
    private static AccessTokenWrapper generateAccessToken(OAuthCredentials oAuthCredentials) throws LogException {
        return generateAccessToken(oAuthCredentials, PlainHttpClient.getInstance());
    }

    private static AccessTokenWrapper generateAccessToken(OAuthCredentials oAuthCredentials, HttpClientFactory tokenClient) throws LogException {
        // Without a caller context, each fetch gets a new HttpClientContext, so no context state
        // carries over between fetches.
        HttpClientContext context = (oAuthCredentials.getProxyContext() != null) ? oAuthCredentials.getProxyContext() : HttpClientContext.create();
        return generateAccessToken(oAuthCredentials, tokenClient, context);
    }

    private static AccessTokenWrapper generateAccessToken(OAuthCredentials oAuthCredentials, HttpClientFactory tokenClient, HttpClientContext context) throws LogException {
        LOGGER.log(Level.INFO, "Generating new access token");
        HttpUriRequestBase formRequest = buildOAuthTokenRequest(oAuthCredentials);
        CustomHttpResponse response = null;
        try {
            // Transport failures of any kind are wrapped as ERROR, keeping the cause.
            response = tokenClient.execute(formRequest, context, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while connecting to IAM for access token", e);
            throw new LogException(LogException.LogErrorCodes.ERROR, "Exception while connecting to IAM for access token", e);
        }
        // A non-success HTTP status maps to ERROR. OAUTH_ACCESS_DENIED is reserved for bodies that
        // parse but carry an IAM error or lack required fields.
        if (!response.isSuccess()) {
            String message = "Access token generation failed due to error from IAM: " + response + ". Please try after some time.";
            LOGGER.log(Level.SEVERE, message);
            throw new LogException(LogException.LogErrorCodes.ERROR, message);
        }
        return parseAccessTokenFromResponse(response);
    }

    private static AccessTokenWrapper parseAccessTokenFromResponse(CustomHttpResponse response) throws LogException {
        JSONObject jsonResponse = null;
        try {
            jsonResponse = response.getResponseBodyAs(JSONObject.class, true);
        } catch (Exception e) {
            String message = "Access token generation failed. IAM returned an unparseable response";
            throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, message, e);
        }
        // Validation must run before reading access_token. An error body has no token field, and
        // reading first would report it as missing fields rather than as the IAM error.
        validateATResponse(jsonResponse);
        try {
            String accessToken = jsonResponse.getString(ACCESS_TOKEN);
            long expiresInSec = parseExpiresInSec(jsonResponse);
            // Example: expires_in of 3600 seconds gives 3,600,000 ms minus 30,000, so the stored
            // expiry is 3,570,000 ms after now.
            long expiryTimeMs = DurationUtil.getTimeAfter(DateTimeUtil.secondsToMillis(expiresInSec) - EXPIRY_SAFETY_MARGIN_MS, TimeUnit.MILLISECONDS);
            return new AccessTokenWrapper(accessToken, expiryTimeMs);
        } catch (JSONException e) {
            String message = "Access token generation failed. IAM response is missing required fields: " + jsonResponse;
            throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, message, e);
        }
    }

    private static void validateATResponse(JSONObject jsonResponse) throws LogException {
        // The emptiness check comes first so an empty body is reported as empty, not as an
        // error-free response that then lacks fields.
        if (JSONUtil.isEmpty(jsonResponse)) {
            throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, "Access token generation failed. IAM returned an empty response.");
        }
        if (jsonResponse.has(IAM_ERROR_FIELD)) {
            String errorType = jsonResponse.getString(IAM_ERROR_FIELD);
            LOGGER.log(Level.SEVERE, "IAM returned an error response while getting access token: {0}", jsonResponse);
            // Each known IAM error code gets its own message. Any other value of the error field
            // still fails with OAUTH_ACCESS_DENIED and includes the raw code.
            switch (errorType) {
                case IAM_ERROR_INVALID_CODE:
                    throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid refresh token");
                case IAM_ERROR_INVALID_CLIENT:
                    throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid client Id");
                case IAM_ERROR_INVALID_CLIENT_SECRET:
                    throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid client secret");
                default:
                    throw new LogException(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token. IAM error: " + errorType);
            }
        }
    }

    /**
     * Builds the form-encoded POST request for the token endpoint.
     * Uses {@code client_credentials} grant when the caller holds only {@code clientId} +
     * {@code clientSecret} (no refresh token).
     * Uses {@code refresh_token} grant when a refresh token is provided (user account flow).
     */
    private static HttpUriRequestBase buildOAuthTokenRequest(OAuthCredentials session) throws LogException {
        String refreshToken = session.getRefreshToken();
        // Only null selects client_credentials. An empty string is sent as a refresh_token grant
        // with an empty token.
        String grantType = (refreshToken == null) ? CLIENT_CREDENTIALS : REFRESH_TOKEN;
        List<NameValuePair> formPayload = new ArrayList<>();
        formPayload.add(new BasicNameValuePair(CLIENT_ID, session.getClientId()));
        formPayload.add(new BasicNameValuePair(CLIENT_SECRET, session.getClientSecret()));
        formPayload.add(new BasicNameValuePair(GRANT_TYPE, grantType));
        // The refresh_token field is omitted entirely for the client_credentials grant.
        if (refreshToken != null) {
            formPayload.add(new BasicNameValuePair(REFRESH_TOKEN, refreshToken));
        }
        // The domain supplies scheme and host, and tokenEndpoint supplies the path. tokenEndpoint
        // is never null, because OAuthCredentials defaults it.
        return HttpRequestBuilder.post(session.getIamDomain())
            .path(session.getTokenEndpoint())
            .formBody(formPayload)
            .build();
    }

    /**
     * Parses expires_in_sec from a JSON response. Falls back to expires_in when expires_in_sec is absent or zero.
     *
     * @param jsonResponse The JSON response object containing token information
     * @return The expiration time in seconds
     */
    private static long parseExpiresInSec(JSONObject jsonResponse) {
        // optLong yields 0 when expires_in_sec is absent. An explicit 0 is treated the same way.
        long expiresIn = jsonResponse.optLong(EXPIRES_IN_SEC);
        if (expiresIn == 0L) {
            // When neither field is present, getLong throws JSONException. The caller reports that
            // as missing required fields.
            expiresIn = jsonResponse.getLong(EXPIRES_IN);
        }
        return expiresIn;
    }
}
