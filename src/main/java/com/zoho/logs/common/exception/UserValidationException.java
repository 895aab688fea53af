/*
 * Defines the user-validation exception and its error-code table. Each constructor forwards a
 * UserValidationErrorCodes constant and any message, cause and truncation flag to LogException
 * unchanged. Every constant reports isTruncateTrace as true through the field default. Codes
 * render after "UV", so USER_NOT_PRESENT_IN_SERVICE prints as "UV511".
 */
package com.zoho.logs.common.exception;

public class UserValidationException extends LogException
{

    public UserValidationException(UserValidationErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    public UserValidationException(UserValidationErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }

    public UserValidationException(UserValidationErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public UserValidationException(UserValidationErrorCodes errCode, String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public UserValidationException(UserValidationErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public UserValidationException(UserValidationErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }

    /**
     * Codes are not in declaration order (508 follows 518, and 501 follows 1509), so a constant's
     * ordinal tells nothing about its code.
     */
    public enum UserValidationErrorCodes implements ErrorCode
    {
        USER_NOT_AUTHORISED_TO_CONFIGURE_SERVICE_GROUP(100),
        USER_NOT_PRESENT_IN_PROJECT(102),
        USER_EMAIL_NOT_EXISTS_IN_IAM(103),
        USER_NOT_PRESENT_IN_MASTER_SERVICE(104),
        USER_NOT_PRESENT_IN_SERVICE(511),
        USER_NOT_PRESENT_IN_GROUP(513),
        NO_DATASPACE_AVAILABLE(518),
        USER_INFO_NOT_AVAILABLE(508),
        INVALID_MAIL_ID(512),
        CANNOT_UPDATE_IN_ACCOUNTS(1509),
        ORG_PASSED_ZUID_IS_NULL(501),
        DEPLOYMENT_ADMIN_USER_ALREADY_EXISTS(3006),
        INVALID_DEPLOYMENT_OR_EMAIL(3008),
        INVALID_DEPLOYMENT_USER_ID(3009)
        ;

        private static final String SHORT_CODE = "UV";

        private final int errorCode;
        /**
         * True by default. A constant would need the two-argument constructor to report false, and
         * none here uses it.
         */
        private boolean isTruncateTrace = true;


        UserValidationErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        /**
         * Delegates first so that errorCode is set; the assignment then replaces the true default
         * set by the field initializer.
         */
        UserValidationErrorCodes(int errorcode, boolean isTruncateTrace)
        {
            this(errorcode);
            this.isTruncateTrace=isTruncateTrace;
        }


        public String getDescription()
        {
            return name();
        }


        public int getErrorCode()
        {
            return errorCode;
        }


        public String getErrorCodeAsString()
        {
            // For example, ORG_PASSED_ZUID_IS_NULL formats as "UV" + 501 = "UV501".
            return SHORT_CODE + errorCode;
        }

        public String getShortCode()
        {
            return SHORT_CODE;
        }



        public boolean isTruncateTrace()
        {
            return isTruncateTrace;
        }
    }
}
