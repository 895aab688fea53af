/*
 * Defines the service-level exception and its error-code table. Constructors forward their
 * ServiceErrorCodes constant, message, cause and truncation flag to LogException unchanged. The
 * enum maps each constant to an int code shown after the prefix "SE". It is the only table in this
 * package where a constant sets isTruncateTrace explicitly.
 */
package com.zoho.logs.common.exception;

public class LogServiceException extends LogException
{

    public LogServiceException(ServiceErrorCodes errCode,String message)
    {
        super(errCode,message);
    }

    public LogServiceException(ServiceErrorCodes errCode,String message,boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }

    public LogServiceException(ServiceErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }

    public LogServiceException(ServiceErrorCodes errCode,String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }

    public LogServiceException(ServiceErrorCodes errCode,Throwable cause)
    {
        super(errCode,cause);
    }

    public LogServiceException(ServiceErrorCodes errCode,Throwable cause,boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }


    public enum ServiceErrorCodes implements ErrorCode
    {
        SERVICE_NAME_IS_NULL(301),
        UNKNOWN_SERVICE_NAME(302),
        UNKNOWN_IAM_SERVICE_NAME(303),
        /**
         * This is the only constant built with the two-argument constructor, so it alone reports
         * isTruncateTrace as true; the rest keep the false default.
         */
        SERVICE_ALREADY_PRESENT(305,true),
        INVALID_ZAC_SERVICE(306),
        INVALID_SERVICE_ID(307),
        INVALID_SERVICE_ACTION(308),
        INVALID_SERVICE_NAME(310)
        ;


        private static final String SHORT_CODE="SE";

        private final int errorCode;
        private boolean isTruncateTrace=false;


        ServiceErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }


        ServiceErrorCodes(int errorcode,boolean isTruncateTrace)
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
            // For example, SERVICE_ALREADY_PRESENT formats as "SE" + 305 = "SE305".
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
