package com.zoho.logs.logclient.log4j.appender.event;

import com.zoho.logs.logclient.log4j.appender.Log4jAppenderUtil;

/**
 * The fields of a log4j 1.x or log4j2 event that Log4jAppenderUtil puts into a record.
 */
public abstract class Log4jLogEventBase {

    private final int loggerWrapperLevel;

    protected Log4jLogEventBase(int loggerWrapperLevel) {
        this.loggerWrapperLevel = loggerWrapperLevel;
    }

    public abstract long getTimeMillis();

    public abstract String getLevel();

    public abstract String getLoggerName();

    public abstract String getThreadName();

    public abstract String getMessage();

    public abstract Throwable getThrown();

    public abstract String getClassName();

    public abstract String getMethodName();

    /**
     * Name of the logger class whose caller is the source of the event.
     */
    protected abstract String getLoggerClassName();

    public StackTraceElement getSource() {
        return Log4jAppenderUtil.getSource(getLoggerClassName(), loggerWrapperLevel);
    }

    public int getLoggerWrapperLevel() {
        return loggerWrapperLevel;
    }
}
