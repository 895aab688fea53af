/*
 * Carries one of the raw-log error codes from its nested enum, which implements ErrorCode with an
 * explicit number and uses the constant name as the description. The static block adds four of the
 * five codes to ErrorUtil's shared trace-suppressible set; INVALID_RAWLOG_QUERY is left out.
 * toString builds its text through the inherited prepareThrowableString, passing the numeric code
 * and the "RL" short code.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.error.ErrorCode;
import com.zoho.logs.common.error.ErrorUtil;
import com.zoho.logs.common.util.LogException;

/**
 * Exception related to raw logs
 *
 */
public class RawLogsException extends LogException {

    static {
        // This runs when RawLogsException itself is initialized, not when RawlogsErrorCodes is, so
        // isTraceSuppressible returns false for these codes until the outer class has been loaded.
        ErrorUtil.addToTraceSuppressible(RawlogsErrorCodes.RAW_LOGS_FROM_TIME_CANNOT_BE_GREATER_THAN_CURRENT_TIME);
        ErrorUtil.addToTraceSuppressible(RawlogsErrorCodes.RAW_LOGS_FROM_TIME_CANNOT_BE_GREATER_THAN_TO_TIME);
        ErrorUtil.addToTraceSuppressible(RawlogsErrorCodes.RAW_LOGS_RANGE_GREATER_THAN_THOUSAND);
        ErrorUtil.addToTraceSuppressible(RawlogsErrorCodes.TIME_RANGE_OUTSIDE_RETENTION_PERIOD);
    }

    /**
     * Error code for this exception
     *
     */
    public enum RawlogsErrorCodes implements ErrorCode {
        /**
         * Exception code
         */
        RAW_LOGS_RANGE_GREATER_THAN_THOUSAND(701),
        /**
         * Exception code
         */
        RAW_LOGS_FROM_TIME_CANNOT_BE_GREATER_THAN_CURRENT_TIME(704),
        /**
         * Exception code
         */
        TIME_RANGE_OUTSIDE_RETENTION_PERIOD(705),
        /**
         * Exception code
         */
        INVALID_RAWLOG_QUERY(706),
        /**
         * Exception code
         */
        RAW_LOGS_FROM_TIME_CANNOT_BE_GREATER_THAN_TO_TIME(708);

        /**
         * The number is set explicitly rather than taken from the ordinal, so reordering the
         * constants does not change any code.
         */
        private final int errorCode;

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getDescription() {
            // The description is the constant's name, for example "INVALID_RAWLOG_QUERY".
            return name();
        }

        RawlogsErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }
    }

    public static String getShortCode() {
        return "RL";
    }

    @Override
    public String toString() {
        return prepareThrowableString(this, getErrorCode(), RawLogsException.getShortCode(), isTruncateTrace);
    }

    /**
     * Constructor
     * @param errorCode error code
     * @param message message
     */
    public RawLogsException(RawlogsErrorCodes errorCode, String message) {
        super(errorCode, message);
    }
}
