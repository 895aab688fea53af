/*
 * applyAuth gets the access token for this handler's key from a cache shared by all instances,
 * calling the supplier only on a miss, and sends it as a Zoho-oauthtoken Authorization header.
 * After a 401, onUnauthorized removes the cached token and allows one retry, so the next applyAuth
 * mints a new token. The one-retry limit is tracked per instance: applyAuth clears the flag and
 * onUnauthorized sets it.
 */
package com.zoho.logs.common.util.http.auth;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP request auth strategy for internal-org OAuth calls.
 *
 * The caller supplies a stable cacheKey and an access-token supplier. Minted access tokens are
 * cached per key, and a rejected token is invalidated for a single retry.
 */
public class InternalOrgOAuthHandler implements HttpAuthHandler {
	private static final Logger LOGGER = Logger.getLogger(InternalOrgOAuthHandler.class.getName());

	private static final long ACCESS_TOKEN_TTL_MINUTES = 50;
	private static final int ACCESS_TOKEN_CACHE_MAX_SIZE = 1000;
	/**
	 * The cache is static, so handlers with equal cache keys share one token. Entries expire 50
	 * minutes after being written, and the cache holds at most 1000 keys.
	 */
	private static final Cache<String, String> ACCESS_TOKEN_CACHE = CacheFactory
			.newCache(CacheFactory.formName(InternalOrgOAuthHandler.class, "InternalOrgAccessTokenCache"))
			.maximumSize(ACCESS_TOKEN_CACHE_MAX_SIZE)
			.expireAfterWrite(ACCESS_TOKEN_TTL_MINUTES, TimeUnit.MINUTES)
			.build();

	private final String cacheKey;
	private final AccessTokenSupplier tokenSupplier;
	private boolean retried = false;

	public InternalOrgOAuthHandler(String cacheKey, AccessTokenSupplier tokenSupplier) {
		if (StringUtil.isEmptyOrNull(cacheKey) || tokenSupplier == null) {
			throw new IllegalArgumentException("A non-empty cache key and a token supplier are required");
		}
		this.cacheKey = cacheKey;
		this.tokenSupplier = tokenSupplier;
	}

	@Override
	public void applyAuth(HttpUriRequestBase request, HttpClientFactory executingClient) throws Exception {
		// Clearing the flag gives each freshly authorised request its own single retry.
		retried = false;
		String accessToken = getOrMintAccessToken();
		request.setHeader("Authorization", "Zoho-oauthtoken " + accessToken);
		LOGGER.log(Level.FINE, "Internal org OAuth token applied for {0} on {1}", new Object[]{cacheKey, request.getRequestUri()});
	}

	@Override
	public boolean onUnauthorized(HttpUriRequestBase request, CustomHttpResponse response) throws Exception {
		if (retried) {
			LOGGER.log(Level.WARNING, "Internal org OAuth retry already attempted for {0}, giving up on {1}", new Object[]{cacheKey, request.getRequestUri()});
			return false;
		}
		retried = true;
		// With the entry gone, the next getOrMintAccessToken call invokes the supplier again.
		ACCESS_TOKEN_CACHE.invalidate(cacheKey);
		LOGGER.log(Level.INFO, "Internal org OAuth token rejected for {0}, minting a fresh one for a single retry", cacheKey);
		return true;
	}

	/**
	 * Drops the token for this key from the shared cache, which affects every handler that uses
	 * the same key.
	 */
	public static void invalidateCachedToken(String cacheKey) {
		ACCESS_TOKEN_CACHE.invalidate(cacheKey);
	}

	private String getOrMintAccessToken() throws Exception {
		try {
			// Checked exceptions cannot leave this lambda, so failures are wrapped in
			// CompletionException. Cache.get stores nothing when the mapping throws.
			return ACCESS_TOKEN_CACHE.get(cacheKey, key -> {
				try {
					String accessToken = tokenSupplier.mint();
					if (StringUtil.isEmptyOrNull(accessToken)) {
						throw new CompletionException(new IllegalStateException("Token supplier returned an empty access token for " + key));
					}
					return accessToken;
				} catch (CompletionException exception) {
					// An exception that is already wrapped is passed on as is, so it is not
					// wrapped a second time.
					throw exception;
				} catch (Exception exception) {
					throw new CompletionException(exception);
				}
			});
		} catch (CompletionException exception) {
			// Unwrapping lets callers see the supplier's own exception, or an
			// IllegalStateException when the supplier returned an empty token.
			if (exception.getCause() instanceof Exception) {
				throw (Exception) exception.getCause();
			}
			// A cause that is null or not an Exception leaves the wrapper itself to propagate.
			throw exception;
		}
	}

	@FunctionalInterface
	public interface AccessTokenSupplier {
		String mint() throws Exception;
	}
}
