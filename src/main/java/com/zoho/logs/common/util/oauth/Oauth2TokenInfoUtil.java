/*
 * Asks the IAM server about an existing access token. getUserInfo sends a GET to the user info
 * path and returns the Email and ZUID fields as a tuple. getScopesOfAccessToken posts the token as
 * a UTF-8 form to the introspect path and returns the whole JSON body after checking that it has a
 * scope key. Both methods build the URL with buildUrl and send the request through
 * executeAndParse. That method adds the authorization header, runs the request on the shared
 * CommonHttpClient and turns any unsuccessful status into a LogException that carries the caller's
 * error code. Nothing here is cached, so each call makes a network round trip.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.CommonHttpClient;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import com.zoho.logs.shaded.org.apache.hc.core5.http.message.BasicNameValuePair;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Oauth2TokenInfoUtil {
    private static final Logger LOGGER = Logger.getLogger(Oauth2TokenInfoUtil.class.getName());

    private static final String USER_INFO_URI = "/oauth/user/info";
    private static final String INTROSPECT_URI = "/oauth/v2/introspect";
    private static final String TOKEN_PARAM = "token";
    private static final String TOKEN_TYPE_HINT_PARAM = "token_type_hint";
    private static final String TOKEN_TYPE_HINT_VALUE = "access_token";
    private static final String SCOPE = "scope";
    private static final String EMAIL = "Email";
    private static final String ZUID = "ZUID";

    public static Tuple<String, Long> getUserInfo(String accessToken, String iamDomain) throws Exception
    {
        HttpGet request = new HttpGet(buildUrl(iamDomain, USER_INFO_URI));
        JSONObject jsonResponse = executeAndParse(request, accessToken,
            LogException.LogErrorCodes.IAM_USER_INFO_RETRIEVAL_FAILED, "Error while fetching user info");
        LOGGER.log(Level.INFO, "Response from IAM user info API: {0}", jsonResponse);
        // The keys are case-sensitive and must be exactly "Email" and "ZUID"; ZUID is read as a
        // long.
        return Tuple.newTuple(jsonResponse.getString(EMAIL), jsonResponse.getLong(ZUID));
    }

    public static JSONObject getScopesOfAccessToken(String accessToken, String iamDomain) throws Exception
    {
        HttpPost request = new HttpPost(buildUrl(iamDomain, INTROSPECT_URI));
        // The token goes in the form body with token_type_hint set to access_token;
        // executeAndParse also sends it in the Authorization header.
        request.setEntity(new UrlEncodedFormEntity(
            Arrays.asList(
                new BasicNameValuePair(TOKEN_PARAM, accessToken),
                new BasicNameValuePair(TOKEN_TYPE_HINT_PARAM, TOKEN_TYPE_HINT_VALUE)
            ),
            StandardCharsets.UTF_8
        ));
        JSONObject jsonResponse = executeAndParse(request, accessToken, LogException.LogErrorCodes.ERROR, "Introspect API request failed");
        // A successful status alone is not accepted: a body without scope is rejected, and the
        // full response goes into the message.
        if (!jsonResponse.has(SCOPE)) {
            throw new LogException(LogException.LogErrorCodes.ERROR, "Introspect response missing 'scope' key. Response: " + jsonResponse.toString());
        }
        return jsonResponse;
    }

    private static JSONObject executeAndParse(HttpUriRequestBase request, String accessToken, LogException.LogErrorCodes errorCode, String errorMessage) throws Exception {
        // The token is sent under the IAM token scheme instead of "Bearer".
        request.addHeader("Authorization", "Zoho-oauthtoken " + accessToken);
        // This uses CommonHttpClient with no context, so proxy and token-client settings from
        // OAuth2TokenManager do not apply here.
        CustomHttpResponse httpResponse = CommonHttpClient.getInstance().execute(request);
        if (!httpResponse.isSuccess()) {
            // The message joins caller text, status and body, for example "Introspect API request
            // failed. HTTP status: 401. Response: …".
            throw new LogException(errorCode, errorMessage + ". HTTP status: " + httpResponse.getStatusCode() 
                + ". Response: " + httpResponse.getResponseBody());
        }
        return httpResponse.getResponseBodyAs(JSONObject.class);
    }

    private static String buildUrl(String iamDomain, String path) throws Exception {
        // setPath replaces any path already in iamDomain instead of appending to it; an iamDomain
        // that cannot be parsed as a URI makes the builder throw.
        return new URIBuilder(iamDomain).setPath(path).toString();
    }
}
