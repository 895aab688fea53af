package com.zoho.logs.common.util.http.auth;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.common.util.oauth.AccessTokenWrapper;
import com.zoho.logs.common.util.oauth.OAuth2TokenManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OAuth 2.0 authentication handler supporting two grant types:
 * <ul>
 *   <li><b>Refresh Token</b> — uses client_id + client_secret + refresh_token
 *       to obtain user access tokens (Zoho IAM: Zoho-oauthtoken scheme)</li>
 *   <li><b>Client Credentials</b> — uses client_id + client_secret
 *       to obtain service-to-service tokens (Bearer scheme)</li>
 * </ul>
 *
 * <p>Delegates token retrieval to {@link OAuth2TokenManager}, which caches the tokens.</p>
 *
 * <p>Usage for refresh token grant:</p>
 * <pre>
 * HttpAuthHandler auth = new OAuthAuthHandler(
 *     "client-id", "client-secret", "refresh-token", "accounts.zoho.com");
 * </pre>
 *
 * <p>Usage for client credentials grant:</p>
 * <pre>
 * HttpAuthHandler auth = new OAuthAuthHandler(
 *     "client-id", "client-secret", null, "accounts.zoho.in",
 *     OAuthGrantType.CLIENT_CREDENTIALS, "/oauth/v2/token");
 * </pre>
 */
public class OAuthAuthHandler implements HttpAuthHandler {

	private static final Logger LOGGER = Logger.getLogger(OAuthAuthHandler.class.getName());

	/**
	 * Default token endpoint path for Zoho IAM
	 */
	private static final String DEFAULT_TOKEN_ENDPOINT = "/oauth/v2/token";

	/**
	 * OAuth grant type
	 */
	public enum OAuthGrantType {
		/**
		 * Refresh token grant — uses stored refresh token to obtain user access tokens.
		 * Requires: client_id, client_secret, refresh_token.
		 * Auth scheme: Zoho-oauthtoken
		 */
		REFRESH_TOKEN,

		/**
		 * Client credentials grant — uses client_id + client_secret directly
		 * for service-to-service authentication.
		 * Requires: client_id, client_secret.
		 * Auth scheme: Bearer
		 */
		CLIENT_CREDENTIALS
	}

	private final String clientId;
	private final String clientSecret;
	private final String refreshToken;
	private final String iamDomain;
	private final OAuthGrantType grantType;
	private final String tokenEndpoint;
	private final HttpClientContext proxyContext;
	private final HttpClientFactory tokenClient;

	/**
	 * Tracks whether a retry has already been attempted for retriedRequest.
	 * Only retry once on 401 per request.
	 */
	private boolean retried = false;
	private HttpUriRequestBase retriedRequest;

	/**
	 * Creates an OAuth handler using refresh token grant (default for Zoho IAM).
	 *
	 * @param clientId     OAuth client ID
	 * @param clientSecret OAuth client secret
	 * @param refreshToken Long-lived refresh token
	 * @param iamDomain    IAM domain (e.g., "accounts.zoho.com", "accounts.zoho.in")
	 */
	public OAuthAuthHandler(String clientId, String clientSecret, String refreshToken, String iamDomain) {
		this(clientId, clientSecret, refreshToken, iamDomain, OAuthGrantType.REFRESH_TOKEN, DEFAULT_TOKEN_ENDPOINT, null, null);
	}

	/**
	 * Creates an OAuth handler with explicit grant type and token endpoint.
	 *
	 * @param clientId      OAuth client ID
	 * @param clientSecret  OAuth client secret
	 * @param refreshToken  Refresh token (required for REFRESH_TOKEN grant, null for CLIENT_CREDENTIALS)
	 * @param iamDomain     IAM domain
	 * @param grantType     OAuth grant type
	 * @param tokenEndpoint Token endpoint path (e.g., "/oauth/v2/token")
	 */
	public OAuthAuthHandler(String clientId, String clientSecret, String refreshToken,
							 String iamDomain, OAuthGrantType grantType, String tokenEndpoint) {
		this(clientId, clientSecret, refreshToken, iamDomain, grantType, tokenEndpoint, null, null);
	}

	/**
	 * Creates a proxy-aware OAuth handler using refresh token grant.
	 *
	 * @param clientId      OAuth client ID
	 * @param clientSecret  OAuth client secret
	 * @param refreshToken  Long-lived refresh token
	 * @param iamDomain     IAM domain
	 * @param proxyContext   HttpClientContext with proxy route for token refresh
	 */
	public OAuthAuthHandler(String clientId, String clientSecret, String refreshToken,
							 String iamDomain, HttpClientContext proxyContext) {
		this(clientId, clientSecret, refreshToken, iamDomain, OAuthGrantType.REFRESH_TOKEN, DEFAULT_TOKEN_ENDPOINT, null, proxyContext);
	}

	/**
	 * Creates a proxy-aware OAuth handler with explicit grant type and token endpoint.
	 *
	 * @param clientId      OAuth client ID
	 * @param clientSecret  OAuth client secret
	 * @param refreshToken  Refresh token (required for REFRESH_TOKEN grant)
	 * @param iamDomain     IAM domain
	 * @param grantType     OAuth grant type
	 * @param tokenEndpoint Token endpoint path
	 * @param proxyContext   HttpClientContext with proxy route for token refresh
	 */
	public OAuthAuthHandler(String clientId, String clientSecret, String refreshToken,
							 String iamDomain, OAuthGrantType grantType, String tokenEndpoint,
							 HttpClientContext proxyContext) {
		this(clientId, clientSecret, refreshToken, iamDomain, grantType, tokenEndpoint, null, proxyContext);
	}

	/**
	 * Creates a dedicated-client OAuth handler (isolated from the API client).
	 *
	 * @param clientId      OAuth client ID
	 * @param clientSecret  OAuth client secret
	 * @param refreshToken  Refresh token
	 * @param iamDomain     IAM domain
	 * @param grantType     OAuth grant type
	 * @param tokenEndpoint Token endpoint path
	 * @param tokenClient   Dedicated client for token fetch (separate from API client)
	 */
	public OAuthAuthHandler(String clientId, String clientSecret, String refreshToken,
							 String iamDomain, OAuthGrantType grantType, String tokenEndpoint,
							 HttpClientFactory tokenClient) {
		this(clientId, clientSecret, refreshToken, iamDomain, grantType, tokenEndpoint, tokenClient, null);
	}

	/**
	 * Full constructor with all options: dedicated client + proxy context.
	 *
	 * @param clientId      OAuth client ID
	 * @param clientSecret  OAuth client secret
	 * @param refreshToken  Refresh token
	 * @param iamDomain     IAM domain
	 * @param grantType     OAuth grant type
	 * @param tokenEndpoint Token endpoint path
	 * @param tokenClient   Dedicated client for token fetch (null to use API client)
	 * @param proxyContext  Proxy route for default client token refresh
	 */
	public OAuthAuthHandler(String clientId, String clientSecret, String refreshToken,
							 String iamDomain, OAuthGrantType grantType, String tokenEndpoint,
							 HttpClientFactory tokenClient, HttpClientContext proxyContext) {
		if (StringUtil.isEmptyOrNull(clientId) || StringUtil.isEmptyOrNull(clientSecret) || StringUtil.isEmptyOrNull(iamDomain)) {
			throw new IllegalArgumentException("OAuth client ID, client secret, and IAM domain are required");
		}
		if (grantType == OAuthGrantType.REFRESH_TOKEN && StringUtil.isEmptyOrNull(refreshToken)) {
			throw new IllegalArgumentException("OAuth refresh token is required for REFRESH_TOKEN grant type");
		}

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
		this.iamDomain = iamDomain;
		this.grantType = grantType;
		this.tokenEndpoint = StringUtil.isEmptyOrNull(tokenEndpoint) ? DEFAULT_TOKEN_ENDPOINT : tokenEndpoint;
		this.tokenClient = tokenClient;
		this.proxyContext = proxyContext;
	}

	@Override
	public void applyAuth(HttpUriRequestBase request, HttpClientFactory executingClient) throws Exception {
		// Use dedicated client for token fetch if provided, otherwise use the executing client
		HttpClientFactory tokenFetchClient = tokenClient != null ? tokenClient : executingClient;

		AccessTokenWrapper tokenWrapper;
		if (grantType == OAuthGrantType.CLIENT_CREDENTIALS) {
			tokenWrapper = OAuth2TokenManager.getCachedClientAccessToken(
					clientId, clientSecret, iamDomain, tokenEndpoint, tokenFetchClient, proxyContext);
		} else {
			tokenWrapper = OAuth2TokenManager.getCachedAccessToken(
					clientId, clientSecret, refreshToken, iamDomain, tokenEndpoint, tokenFetchClient, proxyContext);
		}

		String accessToken = tokenWrapper.getAccessToken();
		String headerValue = resolveHeaderPrefix() + accessToken;
		request.setHeader("Authorization", headerValue);

		LOGGER.log(Level.FINE, "OAuth {0} token applied for {1}",
				new Object[]{grantType, request.getRequestUri()});
	}

	@Override
	public boolean onUnauthorized(HttpUriRequestBase request, CustomHttpResponse response) throws Exception {
		if (retried && retriedRequest == request) {
			LOGGER.log(Level.WARNING, "OAuth retry already attempted, giving up for {0}",
					request.getRequestUri());
			return false;
		}

		retried = true;
		retriedRequest = request;
		// The rejected token is dropped, so the retry's applyAuth fetches a new one.
		OAuth2TokenManager.invalidateCachedAccessToken(clientId, clientSecret,
				grantType == OAuthGrantType.CLIENT_CREDENTIALS ? null : refreshToken, iamDomain, tokenEndpoint);
		LOGGER.log(Level.INFO, "OAuth token expired for {0}, refreshing", request.getRequestUri());
		return true;
	}

	/**
	 * Determines the Authorization header prefix based on grant type.
	 * <ul>
	 *   <li>REFRESH_TOKEN: "Zoho-oauthtoken " (Zoho IAM convention)</li>
	 *   <li>CLIENT_CREDENTIALS: "Bearer " (OAuth 2.0 standard)</li>
	 * </ul>
	 */
	private String resolveHeaderPrefix() {
		return (grantType == OAuthGrantType.CLIENT_CREDENTIALS) ? "Bearer " : "Zoho-oauthtoken ";
	}
}
