package com.zoho.logs.common.exception;

import com.zoho.logs.common.error.ErrorCode;
import com.zoho.logs.common.util.LogException;

/**
 * Exception related to rest api
 *
 */
public class RestAPIException extends LogException {

    /**
     * Error code for this exception
     *
     */
    public enum RestAPIErrorCodes implements ErrorCode {
        /**
         * Exception code
         */
        INVALID_URL(601),
        /**
         * Exception code
         */
        INVALID_RESOURCE(602),

        /**
         * Exception code
         */
        INSUFFICIENT_VALUES_IN_THE_URI(603),

        /**
         * Exception code
         */
        START_FROM_CAN_NOT_BE_LESS_THAN_ONE(607),

        /**
         * Exception code
         */
        NUM_OF_RECORDS_CAN_NOT_BE_LESS_THAN_ONE(608),

        /**
         * Exception code
         */
        INVALID_SORT_COLUMN_VALUE(609),

        /**
         * Exception code
         */
        TABLE_DISPLAY_NAME_ALREADY_EXISTS(610),

        /**
         * Exception code
         */
        REST_QUERY_FIELD_NOT_FOUND(612),

        /**
         * Exception code
         */
        URL_NOT_IN_REST_API_DEF(614);

        private final int errorCode;

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getDescription() {
            // The description is the constant name, so renaming a constant changes the reported
            // text.
            return name();
        }

        RestAPIErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }
    }

    /**
     * Short code paired with the numeric code when the exception is turned into a string.
     */
    public static String getShortCode() {
        return "RA";
    }

    @Override
    public String toString() {
        // getShortCode is static and called by class name, so the output always carries "RA".
        return prepareThrowableString(this, getErrorCode(), RestAPIException.getShortCode(), isTruncateTrace);
    }

    /**
     * Constructor
     * @param errorCode error code
     * @param message message
     */
    public RestAPIException(RestAPIErrorCodes errorCode, String message) {
        // Accepts only RestAPIErrorCodes; none of them are registered as trace suppressible.
        super(errorCode, message);
    }
}
