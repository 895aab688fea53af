/*
 * Defines the alert error codes and an exception that carries one of them, passing every
 * constructor straight to LogException, which records the code and decides whether the cause and
 * stack trace are kept. Each constant here uses the one-argument constructor, so the truncate flag
 * stays true for all of them. Unless a caller passes false, an AlertException therefore drops its
 * cause and does not fill in its stack trace.
 */
package com.zoho.logs.common.exception;

public class AlertException extends LogException {
	public enum AlertErrorCodes implements ErrorCode {
		
		MAX_SEARCH_ALERT_COUNT_REACHED(403),
		ANALYSER_DELAY(404),
		LAG_FOUND_IN_ALERT_ANALYSIS(405),
		SEARCH_ALERT_LPT_FORWARDED(406),
		SEARCH_ALERT_DATE_CYCLE_SWITCH(407),
		SEARCH_ALERT_LPT_MISMATCH(408),
		SEARCH_ALERT_TO_TIME_GREATER_THAN_FETCHING_TIME(409),
		DATAPOINT_NOT_AVAILABLE(410),
		LOGFILETIME_TABLE_EMPTY(411),
		CANNOT_UPDATE_VALUE(412),
		INDEXER_DELAY(413);


		private final int errorCode;

		AlertErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}

		AlertErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode);
			this.isTruncateTrace = isTruncateTrace;
		}
		
		/**
		 * This initialiser runs before any constructor body, so the two-argument constructor's
		 * assignment replaces this default of true.
		 */
		private boolean isTruncateTrace = true;
		@Override
		public boolean isTruncateTrace(){
			return isTruncateTrace;
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getDescription() {
			return name();
		}

		private static final String SHORT_CODE="AE";
		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}
		@Override
		public String getErrorCodeAsString() {
			return SHORT_CODE+errorCode;
		}
	}

	public AlertException(AlertErrorCodes errCode, String message) {
		super(errCode, message);
	}

	public AlertException(AlertErrorCodes errCode, String message, boolean isTruncated) {
		super(errCode, message, isTruncated);
	}

	public AlertException(AlertErrorCodes errCode, String message, Throwable cause) {
		super(errCode, message, cause);
	}

	public AlertException(AlertErrorCodes errCode, String message, Throwable cause, boolean isTruncated) {
		super(errCode, message, cause, isTruncated);
	}

	public AlertException(AlertErrorCodes errCode, Throwable cause) {
		super(errCode, cause);
	}

	public AlertException(AlertErrorCodes errCode, Throwable cause, boolean isTruncated) {
		super(errCode, cause, isTruncated);
	}
	
}
