/*
 * Unchecked counterpart of LogException with an ErrorCode and optional data; toString uses
 * LogException.prepareThrowableString with an empty short code and no truncation, giving e.g.
 * "<class name>:604:INVALID_VALUE: bad".
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.error.ErrorCode;

public class RuntimeLogException extends RuntimeException {
	private ErrorCode errCode;
    private Object data=null;

	public RuntimeLogException(ErrorCode errCode, String message) {
        super(message);
        this.errCode=errCode;
    }

	public RuntimeLogException(ErrorCode errCode, String message, Throwable cause) {
		super(message, cause);
		this.errCode = errCode;
	}


    public ErrorCode getErrorCode() {
        return errCode;
    }

	public void setData(Object obj) {
        this.data=obj;
    }
    
    public Object getData(){
    	return data;
    }

	@Override
	public String toString()
	{
		return LogException.prepareThrowableString(this, getErrorCode(), "", false);

	}
}
