/*
 * Exchanges a refresh token for an access token. It builds the token URL with URLBuilder, posts it
 * through ConnectionUtil expecting a JSON reply, and returns the token together with its
 * expires_in value.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.containers.Tuple;

public class OAuth2Util {
	
	private static final String ACCESS_TOKEN_URI = "/oauth/v2/token";
	
	private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String GRANT_TYPE = "grant_type";
    private static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES_IN = "expires_in";
	
	/**
	 * All four values go in the query string, and the POST body is null. A status other than 200,
	 * or a null response, throws LogException with ERROR.
	 */
	public static Tuple<String,Long> getAccessToken(String clientID, String clientSecret, String refreshToken, String domain) throws Exception{
		URLBuilder builder=new URLBuilder(domain,ACCESS_TOKEN_URI);
        builder.param(CLIENT_ID, clientID);
        builder.param(CLIENT_SECRET, clientSecret);
        builder.param(REFRESH_TOKEN, refreshToken);
        builder.param(GRANT_TYPE, REFRESH_TOKEN);
		Tuple<Integer, JSONObject> response	= ConnectionUtil.dataFromPostUrl(builder.toString(), null, JSONObject.class);
		if(!ConnectionUtil.isRequestSuccess(response)) {
			throw new LogException(ErrorConstants.ERROR,"Error getting access token");
		}
		String accessToken=response.t2().getString("access_token");
		// The number is returned exactly as read from expires_in, with no unit conversion.
		long expiresInMillis=response.t2().getLong("expires_in");
		return new Tuple<String,Long>(accessToken,expiresInMillis);
	}
	
}
