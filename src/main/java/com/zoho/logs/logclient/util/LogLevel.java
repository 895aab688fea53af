/*
 * Adds an AUDIT java.util.logging level plus two enums of level names that return their constant
 * names.
 */
package com.zoho.logs.logclient.util;

import java.util.logging.Level;

public class LogLevel extends Level {

	/**
	 * Value 1100 exceeds SEVERE's 1000, so AUDIT records pass any threshold up to SEVERE.
	 */
	public static final Level AUDIT = new LogLevel("AUDIT", 1100);

	private LogLevel(String name, int value) {
		super(name, value);
	}

	public enum ApplicationLogLevel {
		ALL, CONFIG, FINE, FINER, FINEST, INFO, OFF, SEVERE, WARNING;

		public String getName() {
			return name();
		}
	}

	public enum JavaApplicationLogLevel {
		ALL, DEBUG, ERROR, FATAL, INFO, OFF, TRACE, WARN;

		public String getName() {
			return name();
		}
	}
}
