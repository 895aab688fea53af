/*
 * Defines the search-side exception and its error-code table, using the same pattern as the other
 * LogException subclasses here. Constructors forward their code, message, cause and truncation
 * flag untouched to LogException, and only a SearchErrorCodes constant is accepted as the code.
 * Most of the enum's codes fall in the 751–765 band, with two in the 1700s, and each renders with
 * the prefix "S".
 */
package com.zoho.logs.common.exception;

public class LogSearchException extends LogException
{

    public LogSearchException(SearchErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    public LogSearchException(SearchErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }

    public LogSearchException(SearchErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public LogSearchException(SearchErrorCodes errCode,String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public LogSearchException(SearchErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public LogSearchException(SearchErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }

    /**
     * All constants use the one-argument constructor, so isTruncateTrace stays at its false
     * default for each one.
     */
    public enum SearchErrorCodes implements ErrorCode
    {

        LOG_SEARCH_RANGE_GREATER_THAN_THOUSAND(751),
        LOG_SEARCH_FROM_TIME_CANNOT_BE_GREATER_THAN_TO_TIME(752),
        LOG_SEARCH_DATE_GREATER_THAN_CURRENT_TIME(754),
        LOG_SEARCH_INVALID_DATE_RANGE(755),
        LOG_SEARCH_UNAVAILABLE(756),
        INVALID_SEARCH_REQUEST(757),
        SEARCH_ID_NOTFOUND(759),
        SEARCH_CRITERIA_ALREADY_AVAILABLE(760),
        TEMPLATE_NOT_FOUND(761),
        INVALID_DOCS_RANGE(762),
        SEARCH_TIME_ELASPSED(763),
        TOO_MANY_BUCKETS(764),
        QUERY_EXECUTION_ERROR(765),
        NOT_YET_INDEXED(1707),
        INDEX_NOT_AVAILABLE_IN_ES(1701)
                ;

        private static final String SHORT_CODE="S";

        private final int errorCode;
        private boolean isTruncateTrace=false;


        SearchErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        /**
         * Delegates first so that errorCode is set and the field initializer has run; the
         * assignment that follows then overrides the default.
         */
        SearchErrorCodes(int errorcode,boolean isTruncateTrace)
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


        /**
         * For example, INDEX_NOT_AVAILABLE_IN_ES becomes "S" + 1701 = "S1701".
         */
        public String getErrorCodeAsString()
        {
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
