/*
 * Log4j2 appender that replays each event on the java.util.logging logger of the same name. It
 * converts the level and passes the source class, method and throwable through logp.
 */
package com.zoho.logs.logclient.log4j.appender;

import java.io.Serializable;
import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * This Appender will log event's logs using java.util.logging.Logger
 */
@Plugin(name = "Log4j2JULBridge", category = "Core", elementType = "appender", printObject = true)
public class Log4j2ToJULBridge extends AbstractAppender {
    
    protected Log4j2ToJULBridge(String name, Filter filter, Layout<? extends Serializable> layout) {
        super(name, filter, layout);
    }

    protected Log4j2ToJULBridge(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }
    
    @Override
    public void append(LogEvent event) {
        
        Level level =   event.getLevel();
        java.util.logging.Level javaLevel = LogLevelConverter.toJUL(level);
        // A null conversion result falls back to INFO.
        if(javaLevel == null) {
          javaLevel = java.util.logging.Level.INFO;
        }
        
        String loggerName = event.getLoggerName();
        // Logger.getLogger returns the shared JUL logger for that name, so JUL level and handler
        // settings for that name apply.
        java.util.logging.Logger julLogger = Logger.getLogger(loggerName);
        // Checking isLoggable first skips message formatting when the JUL logger would discard the
        // record.
        if(!julLogger.isLoggable(javaLevel)) {
            return;
        }
        
        String msg = event.getMessage().getFormattedMessage();
        // Location may be unavailable, in which case logp receives null class and method names.
        StackTraceElement source = event.getSource();
        String className = source != null ? source.getClassName() : null;
        String methodName = source != null ? source.getMethodName() : null;
        julLogger.logp(javaLevel, className, methodName, msg, event.getThrown());
    }
    
    @PluginFactory
     public static Log4j2ToJULBridge createAppender(@PluginAttribute("name") final String name) {
         // A null return tells Log4j2 the appender was not created.
         if (name == null) {
             LOGGER.error("No name provided for Log4j2Appender");
             return null;
         }
         Log4j2ToJULBridge log4j2ToJULBridge = new Log4j2ToJULBridge(name, null, null, false);
         return log4j2ToJULBridge;
     }
    
}
