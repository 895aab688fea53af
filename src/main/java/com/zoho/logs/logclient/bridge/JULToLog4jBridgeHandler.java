package com.zoho.logs.logclient.bridge;

import com.zoho.logs.logclient.log4j.appender.Log4jAppenderUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Hands each JUL record to the log4j 1.x logger of the same name, at the mapped level, with its
 * parameters filled in.
 */
public class JULToLog4jBridgeHandler extends Handler {

    private final LoggerRepository repository;
    private final SimpleFormatter messageFormatter = new SimpleFormatter();

    public JULToLog4jBridgeHandler(LoggerRepository repository) {
        this.repository = repository;
    }

    @Override
    public void publish(LogRecord record) {
        String name = record.getLoggerName();
        Logger logger = name == null || name.isEmpty() ? repository.getRootLogger() : repository.getLogger(name);
        Level level = LogLevelConverter.toLog4j(record.getLevel());
        if (logger.isEnabledFor(level)) {
            // The JUL Logger is named as the caller's class, so log4j locates the frame that called it.
            logger.log(Log4jAppenderUtil.Log4jConstants.JUL_LOGGER_CLASS_NAME, level, messageFormatter.formatMessage(record), record.getThrown());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
