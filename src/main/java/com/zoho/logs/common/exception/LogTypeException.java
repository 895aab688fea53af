/*
 * Defines the log-type exception and its error-code table. Each constructor forwards a
 * LogTypeErrorCodes constant, with any message, cause and truncation flag, to LogException as
 * given. Unlike the manager, search and server tables, this enum starts isTruncateTrace at true,
 * so every one of its constants reports true. Codes render after the prefix "LT"; for example,
 * INVALID_RETENTION_DAYS becomes "LT1524".
 */
package com.zoho.logs.common.exception;

public class LogTypeException extends LogException
{

    public LogTypeException(LogTypeErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    public LogTypeException(LogTypeErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }


    public LogTypeException(LogTypeErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public LogTypeException(LogTypeErrorCodes errCode,String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public LogTypeException(LogTypeErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public LogTypeException(LogTypeErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }



    /**
     * Each constant uses the one-argument constructor, so its flag comes only from the field
     * initializer below.
     */
    public enum LogTypeErrorCodes implements ErrorCode
    {
        LOGS_SIZE_MAX_THRESHOLD(213),
        INVALID_LOG_TYPE(204),
        SERVICE_LOG_TYPE_DOESNOT_EXIST(205),
        LOG_TYPE_UNPARSABLE(1504),
        EXCEEDS_MAX_RETENTION(1507),
        FIELD_NAME_LENGTH_RESTRICTION(1509),
        STORAGE_INDEX_DAYS_INCONSISTENCT(1510),
        FIELD_NAME_PATTERN_RESTRICTION(1511),
        FIELD_NAME_COUNT_RESTRICTION(1512),
        FIELD_TYPE_STATS_RESTRICTION(1513),
        LOGTYPE_NAME_PATTERN_RESTRICTION(1515),
        INVALID_VIEW(1516),
        LOGTYPE_VIEW_NAME_RESTRICTION(1518),
        LOGTYPE_METADATA_UNAVAILABLE(1522),
        LOGTYPE_CONFIGURATION_NOT_ALLOWED(1523),
        INVALID_RETENTION_DAYS(1524),
        NESTED_FIELD_LEVEL_RESTRICTION(1525),
   		INVALID_COMMON_LOG_TYPE(1526)
        ;

        private static final String SHORT_CODE="LT";

        private final int errorCode;
        /**
         * Defaults to true here. Changing it flips isTruncateTrace for every constant at once,
         * since none passes its own value.
         */
        private boolean isTruncateTrace = true;


        LogTypeErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        LogTypeErrorCodes(int errorcode,boolean isTruncateTrace)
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
            // For example, NESTED_FIELD_LEVEL_RESTRICTION yields "LT" + 1525 = "LT1525".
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
