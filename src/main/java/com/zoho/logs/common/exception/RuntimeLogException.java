/*
 * Unchecked counterpart of LogException: it holds an ErrorCode from any enum plus an optional
 * payload. It formats itself through LogException.prepareThrowableString, so both kinds print the
 * same way.
 */
package com.zoho.logs.common.exception;

public class RuntimeLogException extends RuntimeException
{


    /**
     * Null until setData is called.
     */
    private Object data=null;
    private ErrorCode errCode;


    public RuntimeLogException(ErrorCode errCode,String message)
    {
        super(message);
        this.errCode=errCode;
    }

    public RuntimeLogException(ErrorCode errCode,String message, Throwable cause)
    {
        super(message,cause);
        this.errCode=errCode;
    }

    public Object getData()
    {
        return  data;
    }

    public ErrorCode getErrorCode()
    {
        return errCode;
    }

    public void setData(Object obj)
    {
        this.data = obj;
    }

    @Override
    public String toString()
    {
        return LogException.prepareThrowableString(this,getErrorCode());
    }


}
