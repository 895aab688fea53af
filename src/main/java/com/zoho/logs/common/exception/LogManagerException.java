/*
 * Defines the log-manager error type and its error-code table. Each constructor takes a
 * LogManagerErrorCodes constant and passes it to LogException unchanged, along with whatever
 * message, cause and truncation flag it was given. The nested enum gives every constant a numeric
 * code that shares the prefix "LM". Callers render a code as text through getErrorCodeAsString and
 * read the constant name as its description. Because the first constructor parameter is typed as
 * LogManagerErrorCodes, codes from the other enums cannot be used with this exception.
 */
package com.zoho.logs.common.exception;

public class LogManagerException extends LogException
{
    public LogManagerException(LogManagerErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    /**
     * The isTruncated argument goes to LogException as given; it is a separate value from the enum
     * constant's own isTruncateTrace.
     */
    public LogManagerException(LogManagerErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }



    public LogManagerException(LogManagerErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public LogManagerException(LogManagerErrorCodes errCode,String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public LogManagerException(LogManagerErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public LogManagerException(LogManagerErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }


    /**
     * Every constant here is declared with the one-argument constructor, so each reports
     * isTruncateTrace as false. The codes are plain ints chosen per constant, not derived from
     * declaration order.
     */
    public enum LogManagerErrorCodes implements ErrorCode
    {
        ERROR(100),

        FAILED_TO_CREATE_DIR(102),
        UNABLE_TO_WRITE_DATA(103),

        SOCKET_NOT_PASSED_IN_LOG_MANAGER_PROPS(105),

        ERROR_INSTANTIATING_LOG_MANAGER(106),
        ERROR_OPENING_LOG_WRITER(107),
        ERROR_OPENING_LOG_READER(108),

        QUEUE_SIZE_REACHED_MAX_THRESHOLD(111),

        FAILED_QUEUE_REACHED_MAX_THRESHOLD(121),


        LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP(112),
        LOG_MANAGER_CLOSED(113),
         KAFKA_WRITER_PING_FAILED(114),
        KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED(120),
        LOGMANANGER_STOPPED(117),
        LOGMANANGER_CONNECTIONCLOSED(118),
        INVALID_SERVICE_NAME(303),
        INVALID_AUTHTOKEN_IN_HEADER(119),

        RESPONSE_INVALID_HEADER(1001),
        RESPONSE_INVALID_LOGTYPE(1004),
        RESPONSE_INVALID_AUTHTOKEN(1005),
        INVALID_HEADER_RECEIVED(2),
        INVALID_INCREASE_PERCENT(4),
        CONNECTION_HANDLER_NOT_SET(6),
        BUFFER_SIZE_ALLOCATOR_NOT_SET(7),
        NEW_CONNECTION_QUEUE_FULL(8),
        SSL_HANDSHAKE_FAILURE(9),
        NEGATIVE_SIZE(10),
        BOSS_THREAD_ZERO(12),
        INVALID_LOG_TYPE(204),
        INVALID_HOST_NAME(205),
        LOGTYPE_NOT_CONFIGURED(208),
        INVALID_CONFIGURATION(520),
        SERVICE_INFO_NOT_LOADED(3600),
        CANNOT_WRITE_IN_A_POSITION_TO_A_STREAM(1509),
        UNIQUE_KEY_LENGTH_LARGE(1503),
        MESSAGE_LENGTH_LARGE(1504),
        UNIQUE_KEY_LENGTH_NEGATIVE(1506),
        SOCKET_CLOSED(1507),
        HOST_PORT_MODIFIED(1514),
        CHANNEL_NOT_READY(1508),
        QUEUE_NOT_PRESENT(1509),
        SOCKET_BUFFERSIZE_NOT_AVAILABLE(1511),
        RESET_QUEUE_META(1512),
        KAFKA_SEND_FAILURE(1513),
        KAFKA_CONF_NOT_AVAILABLE(1514),
        UNABLE_TO_CREATE_PAGE_RESOURCE_FOR_WRITE_FILE(1514)
        ;

        /**
         * This prefix is shared by every constant's string form. It is what tells these codes
         * apart from other enums in this package that use the same numbers.
         */
        private static final String SHORT_CODE="LM";

        private final int errorCode;
        /**
         * The field is not final so that the two-argument constructor can overwrite the false
         * default after delegating. The initializer runs first, inside the delegated one-argument
         * constructor.
         */
        private boolean isTruncateTrace=false;


        LogManagerErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        LogManagerErrorCodes(int errorcode,boolean isTruncateTrace)
        {
            this(errorcode);
            this.isTruncateTrace=isTruncateTrace;
        }


        /**
         * Returns the constant's declared name, such as LOG_MANAGER_CLOSED, rather than a readable
         * sentence.
         */
        public String getDescription()
        {
            return name();
        }


        public int getErrorCode()
        {
            return errorCode;
        }


        /**
         * For example, UNABLE_TO_WRITE_DATA yields "LM" + 103 = "LM103"; string concatenation
         * converts the int without padding.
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
