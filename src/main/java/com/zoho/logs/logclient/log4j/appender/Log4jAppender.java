/*
 * Log4j 1.x appender with the same forwarding path as the Log4j2 variant: each event becomes a
 * ZLMap via Log4jAppenderUtil and goes to LogAPI. Nothing is forwarded when this class's JUL
 * logger is set to OFF or the agent is disabled. Log4j calls the bean setters from configuration
 * to fill the shared Log4jProperties.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.logclient.log4j.appender.event.Log4jLogEvent;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.handlers.Log4jProperties;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jAppender extends AppenderSkeleton {

    private static final Logger LOG4J_LOGGER = Logger.getLogger(Log4jAppender.class.getSimpleName());
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(Log4jAppender.class.getName());
    private Log4jProperties properties = new Log4jProperties();

    @Override
    public void append(LoggingEvent event) {
        try {
            if (Level.OFF.equals(LOGGER.getLevel()) || !AgentConfigManager.isLogAgentEnabled()) {
                return;
            }
            ZLMap message = Log4jAppenderUtil.formLogZLMap(new Log4jLogEvent(event, properties.getWrapperLevel()), properties);
            LogAPI.log(properties.getLogtypeName(), message);
        } catch (Exception e) {
            // Failures are traced and swallowed rather than thrown to the logging caller.
            LOG4J_LOGGER.trace("Exception while forwarding log for " + Log4jAppender.class.getName() + " named \"" + getName() + "\".", e);
        }
    }

    public void setLoggerWrapperLevel(String wrapperLevel) {
        try {
            properties.setWrapperLevel(Integer.parseInt(wrapperLevel));
        } catch (Exception e) {
            // On a bad or missing value the wrapper level is left as it was.
            LOG4J_LOGGER.error("Exception while converting wrapper level string to int, so using 0 for named \"" + name + "\".", e);
        }
    }

    public void setLogtype(String logtype) {
        properties.setLogtypeName(logtype);
    }
    
    public void setCategory(String category) {
    	// Unlike the Log4j2 factory there is no null check, so a null category throws
    	// NullPointerException.
    	properties.setCategory(category.toUpperCase());
    }
    
    @Deprecated
	public void setExcludeFields(String excludeFields) {
    	Log4jAppenderUtil.setExcludeFields(excludeFields, properties);
	}
	
	public void setwhitelistFields(String whitelistFields) {
		Log4jAppenderUtil.setWhitelistingFields(whitelistFields, properties);
	}
    
    @Override
    public boolean requiresLayout() {
        // False lets configurations omit a layout; the ZLMap is built without one.
        return false;
    }

    @Override
    public void close() {
        // Only sets the inherited closed flag.
        closed = true;
    }

}
