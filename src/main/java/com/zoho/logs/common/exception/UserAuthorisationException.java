/*
 * Defines the user-authorisation exception and its error-code table. Constructors hand a
 * UserAuthorisationErrorCodes constant, plus any message, cause and truncation flag, to
 * LogException without change. The enum's isTruncateTrace starts at true and no constant overrides
 * it, so every constant reports true. Codes print after the prefix "UA"; for example,
 * USER_NOT_AUTHORIZED becomes "UA505".
 */
package com.zoho.logs.common.exception;

public class UserAuthorisationException extends LogException
{

    public UserAuthorisationException(UserAuthorisationErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    public UserAuthorisationException(UserAuthorisationErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }


    public UserAuthorisationException(UserAuthorisationErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public UserAuthorisationException(UserAuthorisationErrorCodes errCode,String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public UserAuthorisationException(UserAuthorisationErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public UserAuthorisationException(UserAuthorisationErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }


    /**
     * Codes sit mostly in the 504–521 band. 1502 covers app-account access, and the 3010–3017 band
     * covers the inactive, expired and role cases.
     */
    public enum UserAuthorisationErrorCodes implements ErrorCode
    {
        USER_NOT_CONFIGURED(504),
        USER_NOT_AUTHORIZED(505),
        USER_NOT_CONFIGURED_TO_ACCESS_LOGS(506),
        DUPLICATE_USER(507),
        SERVICE_ZODOOR_USER_ACCESSING_DATA_FROM_UNWANTED_SOURCES(510),
        USER_ACCESSING_DATA_FROM_UNWANTED_SOURCES(513),
        USER_NOT_BELONGING_TO_ZOHOCORP(514),
        PERSONAL_USER(516),
        USER_ALREADY_PRESENT_UNDER_SOME_OTHER_ORG(517),
        USER_ALREADY_PRESENT_IN_SERVICE(518),
        ISC_SIGNATURE_NOT_AUTHORIZED_FOR_ORG(519),
        USER_ALREADY_PRESENT_IN_PROJECT(520),
        USER_ALREADY_PRESENT_IN_SERVICE_LOGTYPE_GROUP(521),
        USER_NOT_AUTHORIZED_TO_ACCESS_APPACCOUNT(1502),
        INACTIVE_SERVICE_USER(3010),
        EXPIRED_SERVICE_USER (3012),
        INACTIVE_PROJECT_USER(3014),
        EXPIRED_PROJECT_USER(3016),
        INVALID_ROLE(3017)
        ;

        private static final String SHORT_CODE = "UA";

        private final int errorCode;
        /**
         * True by default and not overridden by any constant, unlike the false default in the
         * manager, search, server, service and group tables.
         */
        private boolean isTruncateTrace = true;


        UserAuthorisationErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        UserAuthorisationErrorCodes(int errorcode,boolean isTruncateTrace)
        {
            this(errorcode);
            this.isTruncateTrace=isTruncateTrace;
        }


        /**
         * Returns the enum name itself, such as EXPIRED_PROJECT_USER.
         */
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
            // Joins the prefix and the int; for example, INVALID_ROLE gives "UA" + 3017 =
            // "UA3017".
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
