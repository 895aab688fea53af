package com.zoho.logs.common.error;

/**
 * Exception code interface
 *
 */
public interface ErrorCode {
	/**
	 * Numeric code; the enums shown here return their constant name as the description.
	 */
	int getErrorCode();
	String getDescription();
}
