/*
 * Wraps a failure of the HTTP client helpers in a LogException that carries one of four error
 * codes. Each code reports the short code HC and its constant name as description, and its string
 * form joins prefix and number, so PROXY_UNAVAILABLE reads HC4.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.LogException;

/**
 * Raised by HttpClientFactory when a client cannot be built or a request cannot be sent as asked.
 */
public class HttpClientException extends LogException {

	public HttpClientException(HttpClientErrorCodes errCode, String message) {
		super(errCode, message);
	}

	public HttpClientException(HttpClientErrorCodes errCode, String message, Throwable cause) {
		super(errCode, message, cause);
	}

	public enum HttpClientErrorCodes implements ErrorCode {
		UNABLE_TO_CREATE_HTTP_CLIENT_INSTANCE(1),
		REQUEST_VALIDATION_FAILED(2),
		AUTH_HANDLER_FAILED(3),
		PROXY_UNAVAILABLE(4);

		private static final String SHORT_CODE = "HC";
		/**
		 * Unique per constant and used as given, so two constants with one number would print
		 * alike.
		 */
		private final int errorCode;

		HttpClientErrorCodes(int errorCode) {
			this.errorCode = errorCode;
		}

		@Override
		public boolean isTruncateTrace() {
			// Every code here keeps the full stack trace.
			return false;
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getDescription() {
			return name();
		}

		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}

		@Override
		public String getErrorCodeAsString() {
			return SHORT_CODE + errorCode;
		}
	}
}
