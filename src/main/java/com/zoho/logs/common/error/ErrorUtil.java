package com.zoho.logs.common.error;

import java.util.HashSet;
import java.util.Set;

/**
 * Util functions for error
 *
 */
public class ErrorUtil {
	/**
	 * Plain HashSet filled from class static initializers; enum codes match by identity through
	 * equals.
	 */
	private static final Set<ErrorCode> TRACE_SUPPRESSION_ERROR_CODES = new HashSet<ErrorCode>();

	/**
	 * Marks the given error code as trace suppressible.
	 * @param errorCode any exception that are expected and say invalid input, data not present etc
	 */
	public static void addToTraceSuppressible(ErrorCode errorCode) {
		// Adding a code that is already present has no effect.
		TRACE_SUPPRESSION_ERROR_CODES.add(errorCode);
	}

	/**
	 * Returns whether the given error code is marked as trace suppressible
	 * @param errorCode given error code
	 * @return whether the given error code is marked as trace suppressible
	 */
	public static boolean isTraceSuppressible(ErrorCode errorCode) {
		return TRACE_SUPPRESSION_ERROR_CODES.contains(errorCode);
	}
}
