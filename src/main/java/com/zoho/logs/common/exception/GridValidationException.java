/*
 * Defines the grid error codes and an exception that carries one of them, with each constructor
 * forwarding to LogException. LogException caches the code string and uses the truncate flag to
 * decide whether the cause and stack trace survive. Codes default to keeping them. Only the four
 * constants given true as a second argument make the constructors without an explicit flag drop
 * the cause and the trace.
 */
package com.zoho.logs.common.exception;

public class GridValidationException extends LogException {
	public enum GridErrorCodes implements ErrorCode {

		INVALID_MAIL_ID(512),
		CLUSTER_OPERATION_INPROGRESS(1101),
		NODE_OPERATION_INPROGRESS(1102),
		NODE_NOT_FOUND(1103),
		CLUSTER_NOT_FOUND(1104),
		INVALID_ES_CLUSTER(1105),
		ES_CLUSTER_NOT_SPECIFIED(1106),
		NO_NODES_FOUND_IN_CLUSTER(1107),
		INVALID_CURRENT_PASSWORD(1108),
		FILE_NOT_PRESENT_FOR_SCP(1110),
		CLUSTER_CHILD_ENTRY_ALREADY_EXISTS(1111),
		INVALID_DATACENTER_NAME(1112),
		NOT_ZAC_IP(1116),
		FILE_NOT_PRESENT(1118),
		INVALID_COMMAND(1120),
		CLUSTER_ALREADY_CONFIGURED_FOR_DC(1122),

		/**
		 * These four pass true, so an exception built from them without an explicit flag keeps no
		 * cause and no stack trace.
		 */
		UNKNOWN_GRID_USER(6003, true),
		UNKNOWN_ZAC_CLUSTER(6005, true),
		ZAC_ID_NOT_AVAILABLE(6007, true),
		USER_NOT_AUTHORIZED_TO_ACCESS_CLUSTER(6009, true),
		INVALID_DATA_PATH(6011),
		INVALID_BROKER_ID(6013),
		INVALID_ZK_ID(6012),
		INVALID_ZONE_NAME(6010),
		INVALID_ACCOUNT(6008),
		INVALID_NODE_TYPE(6006),
		INVALID_NODE_NAME(6004),
		INVALID_DOMAIN_NAME(6015),
		INVALID_OPTS_NAME(6014),
		INVALID_EXPORTS(6015),
		DUPLICATE_NODE(6017),
		EMPTY_RESULT(6019),
		DUPLICATE_ZAC_CLUSTER(6021),
		DUPLICATE_GRID_USER(6023),
		INVALID_ZAC_CLUSTER(6025),
		INVALID_ZAC_COMPONENT(6027),

		INVALID_ZAC_GROUP(6027),

		NODE_YET_TO_JOIN(1703),
		INVALID_OPERATOR(1704),
		UNSUPPORTED_OPERATION(1706);

		private static final String SHORT_CODE = "G";

		private final int errorCode;

		GridErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}

		/**
		 * This delegates first, so the field default of false is set before this assignment
		 * replaces it.
		 */
		GridErrorCodes(int errorcode, boolean isTruncateTrace) {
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

		private boolean isTruncateTrace = false;

		@Override
		public boolean isTruncateTrace() {
			return isTruncateTrace;
		}
	}

	public GridValidationException(GridErrorCodes errCode, String message) {
		super(errCode, message);
	}

	/**
	 * An explicit isTruncated overrides the code's own flag for this one exception.
	 */
	public GridValidationException(GridErrorCodes errCode, String message, boolean isTruncated) {
		super(errCode, message, isTruncated);
	}

	public GridValidationException(GridErrorCodes errCode, String message, Throwable cause) {
		super(errCode, message, cause);
	}

	public GridValidationException(GridErrorCodes errCode, String message, Throwable cause, boolean isTruncated) {
		super(errCode, message, cause, isTruncated);
	}

	/**
	 * LogException turns the message into an empty string, not null.
	 */
	public GridValidationException(GridErrorCodes errCode, Throwable cause) {
		super(errCode, cause);
	}

	public GridValidationException(GridErrorCodes errCode, Throwable cause, boolean isTruncated) {
		super(errCode, cause, isTruncated);
	}

}
