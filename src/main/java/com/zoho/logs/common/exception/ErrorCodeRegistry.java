package com.zoho.logs.common.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Error codes of all modules, keyed by their string form (short code followed by the number).
 * Code enums register their constants as they are built.
 */
public final class ErrorCodeRegistry {
	private static final Map<String, ErrorCode> ERROR_CODES = new ConcurrentHashMap<>();

	private ErrorCodeRegistry() {
	}

	/**
	 * A string form that is already taken keeps its first code.
	 */
	public static void registerErrorCode(ErrorCode errorCode) {
		ERROR_CODES.putIfAbsent(errorCode.getErrorCodeAsString(), errorCode);
	}
}
