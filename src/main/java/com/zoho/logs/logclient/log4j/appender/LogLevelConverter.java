package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Maps java.util.logging levels to log4j 1.x and log4j2 levels and log4j2 levels back to JUL; the
 * log4j2 half is Log4j2LogLevelConverter's.
 */
public class LogLevelConverter {

    private static final Map<java.util.logging.Level, org.apache.log4j.Level> JUL_VS_LOG4J = ImmutableMap.<java.util.logging.Level, org.apache.log4j.Level>builder()
            .put(java.util.logging.Level.OFF, org.apache.log4j.Level.OFF)
            .put(java.util.logging.Level.SEVERE, org.apache.log4j.Level.ERROR)
            .put(java.util.logging.Level.WARNING, org.apache.log4j.Level.WARN)
            .put(java.util.logging.Level.INFO, org.apache.log4j.Level.INFO)
            .put(java.util.logging.Level.FINE, org.apache.log4j.Level.DEBUG)
            .put(java.util.logging.Level.FINER, org.apache.log4j.Level.TRACE)
            .put(java.util.logging.Level.FINEST, org.apache.log4j.Level.TRACE)
            .put(java.util.logging.Level.ALL, org.apache.log4j.Level.ALL)
            .build();

    private LogLevelConverter() {
    }

    /**
     * Levels not in the table, such as CONFIG, fall back to DEBUG, as in the log4j2 half.
     */
    public static org.apache.log4j.Level toLog4j(java.util.logging.Level julLevel) {
        return JUL_VS_LOG4J.getOrDefault(julLevel, org.apache.log4j.Level.DEBUG);
    }

    public static org.apache.logging.log4j.Level toLog4j2(java.util.logging.Level julLevel) {
        return Log4j2LogLevelConverter.toLog4j2(julLevel);
    }

    public static java.util.logging.Level toJUL(org.apache.logging.log4j.Level log4j2Level) {
        return Log4j2LogLevelConverter.toJUL(log4j2Level);
    }
}
