/*
 * Unpacks records built by the logging wrappers and re-logs each one on the logger carried in its
 * parameters. It reports the class and method taken from the packed Throwable, or the record's own
 * source when none is found. Nothing is buffered, so close and flush have no work to do.
 */
package com.zoho.logs.logclient.util.logging;

import com.zoho.logs.common.util.ThrowablesUtil;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ZLoggerHandler extends Handler {
    @Override
    public void close() throws SecurityException {

    }

    @Override
    public void flush() {

    }

    @Override
    public void publish(LogRecord record) {
        Object[] parameters = record.getParameters();

        // A Logger in the last slot means the shape is [Throwable, Logger] or [args, Throwable,
        // Logger]; length 3 unwraps args, and length 2 gives null parameters.
        if (parameters[parameters.length - 1] instanceof Logger) {
            Logger originalLogger = (Logger) parameters[parameters.length - 1];
            Throwable throwable = (Throwable) parameters[parameters.length - 2];
            if (parameters.length > 2) {
                parameters = (Object[]) parameters[0];
            } else {
                parameters = null;
            }
            StackTraceElement trace = ThrowablesUtil.getCurrentStackTraceElement(throwable);
            if (trace == null) {
                originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getMessage(), parameters);
            } else {
                originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(), parameters);
            }
        } else {
            // Otherwise the shape is [Throwable, Logger, Exception], and the exception is logged
            // as the thrown value with no format parameters.
            Exception e = (Exception) parameters[parameters.length - 1];
            Logger originalLogger = (Logger) parameters[parameters.length - 2];
            Throwable throwable = (Throwable) parameters[parameters.length - 3];
            StackTraceElement trace = ThrowablesUtil.getCurrentStackTraceElement(throwable);
            if (trace == null) {
                originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getMessage(), e);
            } else {
                originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(), e);
            }
        }
    }
}
