/*
 * Represents SSH failures as a LogException that carries one of the nested enum's numeric codes
 * together with a message and an optional cause. toString hands the exception, its inherited error
 * code and the fixed short code "SH" to the inherited prepareThrowableString.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.error.ErrorCode;
import com.zoho.logs.common.util.LogException;

public class LogSSHException extends LogException
{
	public LogSSHException(SSHErrorCodes errCode, String message)
	{
		super(errCode, message);
	}
	
	public LogSSHException(SSHErrorCodes errCode, String message, Throwable cause)
	{
		super(errCode, message, cause);
	}
	
	/**
	 * @return the shortCode
	 */
	public static String getShortCode()
	{
		return "SH";
	}
	
	public enum SSHErrorCodes implements ErrorCode
	{
		/**
		 * Codes run from 1201 to 1208. getDescription returns the constant's own name, so 1203 is
		 * described as AUTHENTICATION_FAILED.
		 */
		INVALID_HOSTNAME(1201),
		
		COMMAND_NOT_EXECUTED(1202),
		
		AUTHENTICATION_FAILED(1203),
		
		AUTHENTICATION_FAILED_CIPHER_NOT_PRESENT(1204),
		
		AUTHENTICATION_FAILED_INVALID_CIPHER(1205),
		
		AUTHENTICATION_FAILED_INVALID_DC(1206),
		
		AUTHENTICATION_FAILED_INVALID_TIME(1207),
		
		AUTHENTICATION_FAILED_INVALID_DC_PARAM(1208)
		;
		
		private final int errorCode;

		private SSHErrorCodes(int errorcode) {
			this.errorCode = errorcode;;
		}
		
		@Override
		public int getErrorCode() {
			return this.errorCode;
		}
		
		@Override
		public String getDescription() {
			return this.name();
		}
	}
	
	@Override
	public String toString()
	{
		// isTruncateTrace is inherited state.
		return prepareThrowableString(this, this.getErrorCode(), LogSSHException.getShortCode(), isTruncateTrace);
	}
}
