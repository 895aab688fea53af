/*
 * Pairs a message with a KafkaErrorCodes constant, whose string form is the short code LK followed
 * by the number, as in LK802. Traces are not truncated for these codes.
 */
package com.zoho.logs.common.exception;

/**
 * Checked exception for failures while building or sending Kafka messages.
 */
public class LogKafkaException extends LogException {

	public LogKafkaException(KafkaErrorCodes errCode, String message) {
		super(errCode, message);
	}

	public enum KafkaErrorCodes implements ErrorCode {
		INVALID_KEY_VALIDATOR(802);

		private static final String SHORT_CODE = "LK";
		private final int errorCode;

		KafkaErrorCodes(int errorCode) {
			this.errorCode = errorCode;
		}

		@Override
		public boolean isTruncateTrace() {
			return false;
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getDescription() {
			// The constant's name serves as its description.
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
