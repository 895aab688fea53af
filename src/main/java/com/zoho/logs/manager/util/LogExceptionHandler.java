package com.zoho.logs.manager.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs what a thread of the server did not catch.
 */
public class LogExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOGGER = Logger.getLogger(LogExceptionHandler.class.getName());

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		LOGGER.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), throwable);
	}
}
