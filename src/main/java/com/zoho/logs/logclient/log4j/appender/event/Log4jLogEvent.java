/*
 * Adapts a log4j 1.x LoggingEvent to the fields Log4jAppenderUtil writes into a record. Unlike the
 * log4j2 event, it keeps the base class's getSource, which finds the caller of the logger class
 * the event names.
 */
package com.zoho.logs.logclient.log4j.appender.event;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * A log4j 1.x event.
 */
public class Log4jLogEvent extends Log4jLogEventBase {

    private final LoggingEvent event;

    public Log4jLogEvent(LoggingEvent event, int loggerWrapperLevel) {
        super(loggerWrapperLevel);
        this.event = event;
    }

    @Override
    public long getTimeMillis() {
        return event.getTimeStamp();
    }

    @Override
    public String getLevel() {
        return event.getLevel().toString();
    }

    @Override
    public String getLoggerName() {
        return event.getLoggerName();
    }

    @Override
    public String getThreadName() {
        return event.getThreadName();
    }

    @Override
    public String getMessage() {
        return event.getRenderedMessage();
    }

    @Override
    public Throwable getThrown() {
        ThrowableInformation info = event.getThrowableInformation();
        // An event logged without an exception has no throwable information, so null is returned
        // instead of dereferencing it.
        return info == null ? null : info.getThrowable();
    }

    @Override
    public String getClassName() {
        // Class and method come from the event's location information, not from the wrapper-level
        // search used for getSource.
        return event.getLocationInformation().getClassName();
    }

    @Override
    public String getMethodName() {
        return event.getLocationInformation().getMethodName();
    }

    @Override
    protected String getLoggerClassName() {
        // The logger class name log4j records for the event; with the wrapper level it picks the
        // caller's frame.
        return event.getFQNOfLoggerClass();
    }
}
