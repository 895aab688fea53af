/*
 * Serves as the key of OAuth2TokenManager's token cache by overriding KeyBase's hash and equal. It
 * also carries the transport settings that the manager's loader reads on a cache miss: proxy
 * context, skipProxy flag and token client. Only clientId, clientSecret, refreshToken and
 * tokenEndpoint take part in hash and equal, so two instances that differ only in iamDomain or
 * transport settings compare equal. The constructor normalizes the endpoint and the proxy flag
 * before anything can be hashed.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.common.wrapper.KeyBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;

public class OAuthCredentials extends KeyBase {
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final String iamDomain;
    private final String tokenEndpoint;
    private final HttpClientContext proxyContext;
    private final boolean skipProxy;
    private final HttpClientFactory tokenClient;

    public OAuthCredentials(String clientId, String clientSecret, String refreshToken, String iamDomain, String tokenEndpoint) {
        this(clientId, clientSecret, refreshToken, iamDomain, tokenEndpoint, false, null, null);
    }

    public OAuthCredentials(String clientId, String clientSecret, String refreshToken, String iamDomain, String tokenEndpoint, boolean skipProxy) {
        this(clientId, clientSecret, refreshToken, iamDomain, tokenEndpoint, skipProxy, null, null);
    }

    public OAuthCredentials(String clientId, String clientSecret, String refreshToken, String iamDomain,
                            String tokenEndpoint, boolean skipProxy, HttpClientFactory tokenClient, HttpClientContext proxyContext) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // A null refresh token is allowed: the manager then sends a client_credentials grant, and
        // hash drops this field.
        this.refreshToken = refreshToken;
        this.iamDomain = iamDomain;
        // A null endpoint becomes ACCESS_TOKEN_URI, so a key built with a null uri equals one
        // built with the default path, and invalidation with either form hits the same entry.
        this.tokenEndpoint = tokenEndpoint != null ? tokenEndpoint : OAuth2TokenManager.ACCESS_TOKEN_URI;
        // A proxy context forces skipProxy to true, so when no token client is given the manager
        // fetches with NoProxyHttpClient and passes this context to it.
        this.skipProxy = (proxyContext == null) ? skipProxy : true;
        this.proxyContext = proxyContext;
        this.tokenClient = tokenClient;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getIamDomain() {
        return iamDomain;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public boolean isSkipProxy() {
        return skipProxy;
    }

    public HttpClientContext getProxyContext() {
        return proxyContext;
    }

    public HttpClientFactory getTokenClient() {
        return tokenClient;
    }

    @Override
    public int hash() {
        // iamDomain, proxy settings and token client are not part of the cache key.
        if (refreshToken == null) {
            // Client-credentials keys hash only three fields, for example hash(clientId,
            // clientSecret, tokenEndpoint).
            return HashUtil.hash(clientId, clientSecret, tokenEndpoint);
        }
        return HashUtil.hash(clientId, clientSecret, refreshToken, tokenEndpoint);
    }

    @Override
    public boolean equal(Object obj) {
        if (obj instanceof OAuthCredentials) {
            OAuthCredentials other = (OAuthCredentials) obj;
            boolean refreshTokenEquals = StringUtil.equals(this.refreshToken, other.getRefreshToken());
            boolean clientIdEquals = StringUtil.equals(this.clientId, other.getClientId());
            boolean clientSecretEquals = StringUtil.equals(this.clientSecret, other.getClientSecret());
            boolean tokenEndpointEquals = StringUtil.equals(this.tokenEndpoint, other.getTokenEndpoint());
            // All four compared fields must match, so the same client with two different refresh
            // tokens gets two entries.
            return clientIdEquals && clientSecretEquals && refreshTokenEquals && tokenEndpointEquals;
        }
        return false;
    }
}
