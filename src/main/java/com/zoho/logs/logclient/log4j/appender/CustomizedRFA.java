package com.zoho.logs.logclient.log4j.appender;

import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CustomizedRFA extends RollingFileAppender {
    int flushMinLevelInt = Level.WARN.toInt();

    public void setFlushThresholdLevel(String level) {
        // Level.toLevel falls back to DEBUG for an unrecognised name, so almost every event would
        // then flush.
        flushMinLevelInt = Level.toLevel(level).toInt();
    }

    // With buffered IO, only events at or above the flush threshold trigger a flush
    protected boolean shouldFlush(LoggingEvent event) {
        if (bufferedIO
                && (event.getLevel().toInt() < flushMinLevelInt)) {
            return false;
        }
        return true;
    }
}
