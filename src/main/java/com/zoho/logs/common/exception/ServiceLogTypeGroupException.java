/*
 * Defines the exception for service and log-type group problems, along with its error-code table.
 * Each constructor forwards a ServiceLogTypeGroupErrorCodes constant, with any message, cause and
 * truncation flag, to LogException unchanged. The enum ties each constant to an int code in the
 * 312–321 range and renders it after the four-letter prefix "SLGE".
 */
package com.zoho.logs.common.exception;

public class ServiceLogTypeGroupException extends LogException
{
    public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String message)
    {
        super(errCode,message);
    }
    public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String message, boolean isTruncated)
    {
        super(errCode,message,isTruncated);
    }
    public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode,String message, Throwable cause)
    {
        super(errCode,message,cause);
    }
    public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String message, Throwable cause, boolean isTruncated)
    {
        super(errCode,message,cause,isTruncated);
    }
    public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, Throwable cause)
    {
        super(errCode,cause);
    }
    public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, Throwable cause, boolean isTruncated)
    {
        super(errCode,cause,isTruncated);
    }
    /**
     * All seven constants use the one-argument constructor, so isTruncateTrace is false for each
     * one.
     */
    public enum ServiceLogTypeGroupErrorCodes implements ErrorCode
    {
        SERVICE_LOGTYPE_GROUP_NOT_PRESENT(312),
        SERVICE_NOT_PRESENT_IN_GROUP(314),
        SERVICE_MUST_BE_PRESENT_IN_GROUP(315),
        LOGTYPE_MUST_BE_PRESENT_IN_GROUP(316),
        LOGTYPE_NOT_PRESENT_IN_GROUP(318),
        SERVICE_LOGTYPE_GROUP_ALREADY_PRESENT(320),
        MASTER_SERVICE_MUST_BE_PRESENT(321)
        ;
        /**
         * This is the longest prefix among the tables in this package; for example,
         * MASTER_SERVICE_MUST_BE_PRESENT becomes "SLGE321".
         */
        private static final String SHORT_CODE="SLGE";
        private final int errorCode;
        private boolean isTruncateTrace=false;
        ServiceLogTypeGroupErrorCodes(int errorcode)
        {
            this.errorCode=errorcode;
        }
        /**
         * The assignment after this(...) overrides the false initializer, which has already run in
         * the delegated constructor.
         */
        ServiceLogTypeGroupErrorCodes(int errorcode,boolean isTruncateTrace)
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
