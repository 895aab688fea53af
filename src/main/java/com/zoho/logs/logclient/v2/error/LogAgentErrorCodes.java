/*
 * Defines the agent's error codes as enum constants, each carrying a numeric code, an HTTP status
 * and a flag for truncating traces. All four constructors funnel into the three-argument one,
 * which also registers the constant with ErrorCodeRegistry, so every constant is registered as the
 * enum class initializes. Callers read the values through the ErrorCode accessors.
 */
package com.zoho.logs.logclient.v2.error;

import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.ErrorCodeRegistry;
import com.zoho.logs.common.util.http.HTTPConstants;

public enum LogAgentErrorCodes implements ErrorCode {
    INVALID_LOGTYPE(10001),
    INVALID_DEPENDENCY_MILESTONES(10000),
    MILESTONE_EOLED(10001),
    UNABLE_TO_SEND_TO_KAFKA(2001),
    QUEUE_THRESHOLD_REACHED(2002),
    SEND_FAILURE(2003),


    UNABLE_TO_PROCESS(1001),
    INVALID_METRICS_VALUE_COUNT(3001),
    NUMBER_OF_MAX_ALLOWED_MULTI_LEVEL_COUNTER_LIMIT_EXCEEDED(3002),
    NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED(3003),

    /**
     * The only constant given an explicit status; every other constant gets NEUTRAL_STATUS_CODE
     * and a false truncate flag from the one-argument constructor.
     */
    INVALID_AUTHENTICATION(3004, HTTPConstants.HttpStatusCode.UNAUTHORIZED);

    /**
     * Prefix joined to the number by getErrorCodeAsString, so SEND_FAILURE becomes "LA2003".
     */
    private static final String SHORT_CODE = "LA";



    int errorCode;
    //field used to mention whether to truncate the trace message
    private boolean isTruncateTrace = false;
    HTTPConstants.HttpStatusCode statusCode;

    private LogAgentErrorCodes(int errorCode) {
        this(errorCode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, false);
    }

    private LogAgentErrorCodes(int errorcode, boolean isTruncateTrace) {
        this(errorcode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, isTruncateTrace);
    }

    private LogAgentErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode) {
        this(errorcode, statusCode, false);
    }

    private LogAgentErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode, boolean isTruncateTrace) {
        this.errorCode = errorcode;
        this.isTruncateTrace = isTruncateTrace;
        this.statusCode = statusCode;
        // Hands this to the registry from inside the constructor, once the three fields above are
        // set.
        ErrorCodeRegistry.registerErrorCode(this);
    }

    @Override
    public String getDescription() {
        // The constant's own name, e.g. "QUEUE_THRESHOLD_REACHED", serves as the description.
        return name();
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getErrorCodeAsString() {
        return SHORT_CODE + this.errorCode;
    }

    @Override
    public String getShortCode() {
        return SHORT_CODE;
    }

    @Override
    public boolean isTruncateTrace() {
        return this.isTruncateTrace;
    }

    @Override
    public HTTPConstants.HttpStatusCode getStatusCode() {
        return statusCode;
    }
}
