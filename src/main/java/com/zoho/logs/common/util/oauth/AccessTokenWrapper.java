/*
 * Holds one access token with the expiry timestamp computed by OAuth2TokenManager; getExpireInMs
 * recomputes the remaining time on every call, and the manager treats zero or below as expired.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.date.DateTimeUtil;

public class AccessTokenWrapper {
    private final String accessToken;
    private final long expireTimeStamp;

    public AccessTokenWrapper(String accessToken, long expireTimeStamp) {
        this.accessToken = accessToken;
        this.expireTimeStamp = expireTimeStamp;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireInMs() {
        return DateTimeUtil.getTimeDiffForFutureDateTime(expireTimeStamp);
    }
}
