/*
 * The error code enums implement this contract, and LogException reads the truncate flag and code
 * string from it. getStatusCode defaults to a neutral HTTP status constant.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.util.http.HTTPConstants;

public interface ErrorCode {
	public boolean isTruncateTrace();

	public int getErrorCode();

	public String getDescription();

	public String getShortCode();

	public String getErrorCodeAsString();

	public default HTTPConstants.HttpStatusCode getStatusCode() {
		return HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE;
	}
}
