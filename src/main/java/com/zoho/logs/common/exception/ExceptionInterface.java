/*
 * LogException implements these accessors to expose its error code as an object, an int and a
 * string.
 */
package com.zoho.logs.common.exception;

public interface ExceptionInterface {

	public ErrorCode getErrorCode();

	public int getErrorCodeAsInt();

	public String getErrorCodeAsString();
}
