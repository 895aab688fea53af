/*
 * Posts a prepared HttpPost through AgentConnectionManager and retries when the response is not a
 * success or the call throws. Each retry is a new RetryScheduler carrying the incremented count
 * and the same request, scheduled on AgentScheduleManager. The delay grows linearly, and up to
 * MAX_RETRY_COUNT retries follow the first attempt before the post is given up.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetryScheduler implements Runnable {
    private static final int DELAY_INTERVAL = 5; //in seconds.
    private static final int MAX_RETRY_COUNT = 3;

    private static final Logger LOGGER = Logger.getLogger(RetryScheduler.class.getName());

    /**
     * The same request object is resent on every attempt.
     */
    private HttpPost httpPost;
    private int retryCount;
    public RetryScheduler(HttpPost httpPost, int currentRetryCount) {
        this.httpPost = httpPost;
        this.retryCount = currentRetryCount;
    }
    public RetryScheduler(HttpPost httpPost) {
        this.httpPost = httpPost;
        this.retryCount = 0;
    }

    @Override
    public void run() {
        try {
            CustomHttpResponse httpResponse = AgentConnectionManager.execute(this.httpPost);
            if (httpResponse.isSuccess()) {
                LOGGER.log(Level.FINE, "Success in calling url {0}", httpPost.getUri().getPath());
            } else {
                LOGGER.log(Level.INFO, "Failure in calling url {0} : response {1}", new Object[]{httpPost.getUri().getPath(), httpResponse.getResponseBody()});
            }
            if (!httpResponse.isSuccess()) {
                retryRunIfNeeded();
            }
        } catch (Exception e) {
            if (AgentConnectionManager.isKnownException(e)) {
                LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Stats will be updated in the retry and this won't cause any data loss.", e.toString());
            } else {
                LOGGER.log(Level.INFO, "Exception while trying to contact logserver", e);
            }
            // Connection exceptions and unsuccessful responses take the same retry path.
            retryRunIfNeeded();
        }
    }

    private void retryRunIfNeeded() {
        // Example starting from 0: failures give counts 1, 2, 3 with delays of 5, 10 and 15
        // seconds, and the fourth failure reaches 4, which is above 3, so the post is only logged
        // as failed.
        retryCount++;
        if(retryCount > MAX_RETRY_COUNT) {
            LOGGER.log(Level.INFO, "Failure in calling url {0} after retrying for {1} times", new Object[]{this.httpPost.getPath(), MAX_RETRY_COUNT});
        }
        else {
            LOGGER.log(Level.INFO, "Retry count of calling url {0} is {1}", new Object[]{this.httpPost.getPath(), retryCount});
            // Delay is DELAY_INTERVAL times the new count, in seconds.
            AgentScheduleManager.schedule(new RetryScheduler(httpPost, this.retryCount), DELAY_INTERVAL * this.retryCount, TimeUnit.SECONDS);
        }
    }
}
