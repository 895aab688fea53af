package com.zoho.logs.manager.reader;

import com.zoho.logs.manager.LogManager;

/**
 * The reading side of a LogManager whose properties ask for a reader.
 */
public class LogReader {

	private final LogManager logManager;

	public LogReader(LogManager logManager) {
		this.logManager = logManager;
	}

	public LogManager getLogManager() {
		return logManager;
	}
}
