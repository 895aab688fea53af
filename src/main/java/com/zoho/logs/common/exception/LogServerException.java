/*
 * Defines the server-side exception and its error-code table. Each constructor passes its
 * LogsServerErrorCodes constant, with any message, cause and truncation flag, straight to
 * LogException. The enum pairs each constant with an int code and formats it after the prefix
 * "LS", so SERVER_DOWN renders as "LS617".
 */
package com.zoho.logs.common.exception;

public class LogServerException extends LogException
{
    public LogServerException(LogsServerErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    public LogServerException(LogsServerErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }

    public LogServerException(LogsServerErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public LogServerException(LogsServerErrorCodes errCode,String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public LogServerException(LogsServerErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public LogServerException(LogsServerErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }

    /**
     * All seven constants are built with the one-argument constructor, so isTruncateTrace reports
     * false for each of them.
     */
    public enum LogsServerErrorCodes implements ErrorCode
    {
        MODULE_NAME_NOT_SPECIFIED_IN_MOD_DOT_PROP(201),
        INVALID_MODULE_NAME_SPECIFIED_IN_MOD_DOT_PROP(202),
        UNFRIENDLY_MODULES_SPECIFIED_IN_MOD_DOT_PROP(203),
        NO_ROW_FOR_SERVER(210),
        KEYSTORE_VERIFICATION_FAILED(212),

        SERVER_DOWN(617),
        CROSS_DC_CONNECTION_ERROR(618)
        ;

        private static final String SHORT_CODE="LS";

        private final int errorCode;
        private boolean isTruncateTrace=false;


        LogsServerErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        LogsServerErrorCodes(int errorcode,boolean isTruncateTrace)
        {
            this(errorcode);
            this.isTruncateTrace=isTruncateTrace;
        }


        /**
         * The description is the declared constant name, so renaming a constant changes what
         * callers receive here.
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
            // Joins the prefix and the int; for example, CROSS_DC_CONNECTION_ERROR gives "LS618".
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
