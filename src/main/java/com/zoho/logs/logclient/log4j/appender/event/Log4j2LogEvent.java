package com.zoho.logs.logclient.log4j.appender.event;

import org.apache.logging.log4j.core.LogEvent;

/**
 * A log4j2 event. Class and method are null when the event carries no location.
 */
public class Log4j2LogEvent extends Log4jLogEventBase {

    private final LogEvent event;

    public Log4j2LogEvent(LogEvent event, int loggerWrapperLevel) {
        super(loggerWrapperLevel);
        this.event = event;
    }

    @Override
    public long getTimeMillis() {
        return event.getTimeMillis();
    }

    @Override
    public String getLevel() {
        return event.getLevel().name();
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
        return event.getMessage().getFormattedMessage();
    }

    @Override
    public Throwable getThrown() {
        return event.getThrown();
    }

    @Override
    public String getClassName() {
        StackTraceElement source = event.getSource();
        return source == null ? null : source.getClassName();
    }

    @Override
    public String getMethodName() {
        StackTraceElement source = event.getSource();
        return source == null ? null : source.getMethodName();
    }

    @Override
    public StackTraceElement getSource() {
        // The event's own location is its direct caller, so it serves only when no wrapper level is set.
        StackTraceElement source = getLoggerWrapperLevel() == 0 ? event.getSource() : null;
        return source != null ? source : super.getSource();
    }

    @Override
    protected String getLoggerClassName() {
        return event.getLoggerFqcn();
    }
}
