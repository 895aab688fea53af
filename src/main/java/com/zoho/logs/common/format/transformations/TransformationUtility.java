package com.zoho.logs.common.format.transformations;

/**
 * Helpers shared by the transformation functions.
 */
public class TransformationUtility {

	private TransformationUtility() {
	}

	/**
	 * A Number as its long value, or a String holding a whole number parsed; null for anything
	 * else.
	 */
	public static Long getNumericLongValue(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
