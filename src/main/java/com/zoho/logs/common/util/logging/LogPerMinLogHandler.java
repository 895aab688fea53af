/*
 * Takes records from a relay logger and logs each one again on the Logger carried inside the
 * record's parameters. The source class and method come from a Throwable captured at the call
 * site. publish expects one of two trailing layouts: [user args..., Throwable, Logger] or
 * [Throwable, Logger, Exception]. close and flush do nothing because records are passed on, not
 * stored.
 */
package com.zoho.logs.common.util.logging;

import com.zoho.logs.common.util.ThrowablesUtil;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogPerMinLogHandler extends Handler
{
    @Override
    public void close() throws SecurityException
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void publish(LogRecord record)
    {
        Object[] parameters = record.getParameters();
        // The trailing parameters carry the caller's Throwable and the target Logger, optionally followed by an Exception
        if (parameters[parameters.length - 1] instanceof Logger)
        {
            // LoggerUtil's callers fix these positions: the Logger is last and the Throwable sits
            // just before it, so any user arguments are the elements ahead of those two.
            Logger originalLogger = (Logger) parameters[parameters.length - 1];
            Throwable throwable = (Throwable) parameters[parameters.length - 2];
            if (parameters.length > 2)
            {
                parameters = Arrays.copyOf(parameters, parameters.length - 2);
            }
            else
            {
                // Exactly two parameters means there are no user arguments, so the target logger
                // gets null rather than an empty array.
                parameters = null;
            }
            StackTraceElement trace = ThrowablesUtil.getCurrentStackTraceElement(throwable);
            // When no frame is available, the source class and method already on this record are
            // used instead.
            if (trace == null)
            {
                originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(),
                        record.getMessage(), parameters);
            }
            else
            {
                originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(),
                        parameters);
            }
        }
        else
        {

            // If the last element is not a Logger, this is the Exception layout: the Exception
            // becomes the thrown value of the new record and no format arguments are passed.
            Exception e = (Exception) parameters[parameters.length - 1];
            Logger originalLogger = (Logger) parameters[parameters.length - 2];
            Throwable throwable = (Throwable) parameters[parameters.length - 3];
            StackTraceElement trace = ThrowablesUtil.getCurrentStackTraceElement(throwable);
            if (trace == null)
            {
                originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(),
                        record.getMessage(), e);
            }
            else
            {
                originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(),
                        e);
            }
        }
    }
}
