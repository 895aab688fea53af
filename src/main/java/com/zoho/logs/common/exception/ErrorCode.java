package com.zoho.logs.common.exception;

/**
 * Contract for every code enum. getErrorCodeAsString is the short code followed by the number.
 */
public interface ErrorCode {
	public boolean isTruncateTrace();

	public int getErrorCode();

	public String getDescription();

	public String getShortCode();

	public String getErrorCodeAsString();
}
