/*
 * Defines the DFS error codes and an exception that carries one of them, forwarding each
 * constructor to LogException. No constant here passes a truncate flag, so every code keeps the
 * default of false. An exception built without an explicit flag therefore keeps its cause and a
 * full stack trace.
 */
package com.zoho.logs.common.exception;

public class LogDFSException extends LogException {
	public enum DFSErrorCodes implements ErrorCode {
		UN_AUTHORIZED_DELETION(1510),
		
		CAN_NOT_DERIVE_MINUTE_FILE_NAME_WITH_HOUR_FROM_FULL_NAME(901),
		MERGE_MINUTEFILE_ERROR(902),
		DFS_RW_DISABLED(904),
		DFS_COPY_ERROR(905),
		INVALID_DFS_PATH_FORMAT(906),
		NO_DFS_CLUSTER_CONFIGURED(907),
		DFS_CONF_NOT_LOADED(908),
		RESOURCE_NAME_ALREADY_EXISTS(909),
		RESOURCEID_DOESNOT_EXISTS(910),
		RESOURCE_MAPPING_NOT_FOUND(911),
		DFS_VERIFICATION_NOT_ALLOWED(912),
		DFS_DISK_BALANCER_PLAN_NOT_GENERATED(914),
		DFS_PATH_NOT_AVAILABLE(913),
		MINUTE_FILE_META_NOT_AVAILABLE_IN_HOUR_INDEX_FILE(915),
		META_NOT_FOUND_IN_HOUR_FILE(916);
		/**
		 * This prefix goes in front of the number, so INVALID_DFS_PATH_FORMAT reads "D906" in
		 * getErrorCodeAsString and toString.
		 */
		private static final String SHORT_CODE = "D";

		private final int errorCode;

		DFSErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}

		DFSErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode);
			this.isTruncateTrace = isTruncateTrace;
		}

		@Override
		public String getDescription() {
			return name();
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getErrorCodeAsString() {
			return SHORT_CODE + errorCode;
		}

		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}

		/**
		 * This is set before any constructor body runs, and the two-argument constructor assigns
		 * after delegating, so its value wins.
		 */
		private boolean isTruncateTrace = false;

		@Override
		public boolean isTruncateTrace() {
			return isTruncateTrace;
		}
	}

	public LogDFSException(DFSErrorCodes errCode, String message) {
		super(errCode, message);
	}

	public LogDFSException(DFSErrorCodes errCode, String message, boolean isTruncated) {
		super(errCode, message, isTruncated);
	}

	public LogDFSException(DFSErrorCodes errCode, String message, Throwable cause) {
		super(errCode, message, cause);
	}

	/**
	 * Passing isTruncated as true discards the cause even when it is non-null, because
	 * LogException hands null to Exception.
	 */
	public LogDFSException(DFSErrorCodes errCode, String message, Throwable cause, boolean isTruncated) {
		super(errCode, message, cause, isTruncated);
	}

	public LogDFSException(DFSErrorCodes errCode, Throwable cause) {
		super(errCode, cause);
	}

	public LogDFSException(DFSErrorCodes errCode, Throwable cause, boolean isTruncated) {
		super(errCode, cause, isTruncated);
	}
}
