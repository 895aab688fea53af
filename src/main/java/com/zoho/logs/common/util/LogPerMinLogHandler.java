/*
 * Unpacks log records that carry a Throwable and the caller's Logger among their parameters, as
 * LoggerUtil appends them. It strips those extras and logs again through that Logger. The source
 * class and method come from the frame that ThrowablesUtil.getStackTraceElement returns at depth
 * 1, or from the record itself when no frame is found.
 */
package com.zoho.logs.common.util;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogPerMinLogHandler extends Handler {
	@Override
	public void publish(LogRecord record) {
		Object[] parameters		= record.getParameters();
		// A Logger in last place means the parameters end with the Throwable and then the Logger,
		// with any user arguments before them. Otherwise the record ends with Throwable, Logger
		// and then Exception.
		if(parameters[parameters.length-1] instanceof Logger) {
			Logger originalLogger = (Logger) parameters[parameters.length-1];
			Throwable throwable = (Throwable) parameters[parameters.length-2];
			// With exactly two entries, there are no user arguments left, so null is passed
			// instead of an empty array.
			if(parameters.length > 2) {
				parameters = Arrays.copyOf(parameters, parameters.length-2);
			}
			else {
				parameters	= null;
			}
			StackTraceElement trace	= ThrowablesUtil.getStackTraceElement(throwable, 1);
			if(trace == null) {
				originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getMessage(), parameters);
			}
			else {
				originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(), parameters);
			}
		}
		else {
			Exception e             = (Exception) parameters[parameters.length-1];
			Logger originalLogger 	= (Logger) parameters[parameters.length-2];
			Throwable throwable 	= (Throwable) parameters[parameters.length-3];
			StackTraceElement trace	= ThrowablesUtil.getStackTraceElement(throwable, 1);
			if(trace == null) {
				// Passing the Exception attaches it to the record as its thrown value; the
				// record's other parameters are dropped.
				originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getMessage(), e);
			}
			else {
				originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(), e);
			}
		}
	}

	/**
	 * Nothing is buffered here, because every record is handed straight to another Logger.
	 */
	@Override
	public void flush() {
		//noop
	}

	@Override
	public void close() throws SecurityException {
		//noop
	}	
}
