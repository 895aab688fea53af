/*
 * Log4j2 plugin appender that converts each event into a ZLMap through Log4jAppenderUtil and hands
 * it to LogAPI under the configured log type name. The factory method reads the plugin attributes
 * into a Log4jProperties holder before returning the appender, and append reads that holder on
 * every event. Forwarding is skipped when this class's JUL logger is set to OFF or the log agent
 * is disabled.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.logclient.log4j.appender.event.Log4j2LogEvent;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.handlers.Log4jProperties;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "Log4j2Appender", category = "Core", elementType = "appender", printObject = true)
public class Log4j2Appender extends AbstractAppender  {

    private static final Logger LOGGER = Logger.getLogger(Log4j2Appender.class.getName());
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(Log4j2Appender.class.getSimpleName());
    
    private Log4jProperties properties = new Log4jProperties();

    public Log4j2Appender(final String name, final Filter filter, final Layout<? extends Serializable> layout, final boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    @Override
    public void append(final LogEvent event) {
        try {
            // getLevel returns null unless a level was set on this logger itself, so only an
            // explicit OFF here suppresses forwarding.
            if (Level.OFF.equals(LOGGER.getLevel()) || !AgentConfigManager.isLogAgentEnabled()) {
                return;
            }
            ZLMap log = Log4jAppenderUtil.formLogZLMap(new Log4j2LogEvent(event, properties.getWrapperLevel()), properties);
            LogAPI.log(properties.getLogtypeName(), log);
        } catch (Exception e) {
            // Errors are logged at trace and swallowed, so a failing forward never reaches the
            // logging caller.
            LOG4J_LOGGER.trace("Exception while forwarding log for " + Log4j2Appender.class.getName() + " named \"" + getName() + "\".", e);
        }
    }
    
    @Deprecated
    private void setExcludeFields(String excludeFields){
    	Log4jAppenderUtil.setExcludeFields(excludeFields, properties);
    }
    
    private void setwhitelistFields(String whitelistfields) {
    	Log4jAppenderUtil.setWhitelistingFields(whitelistfields, properties);
	}

    @PluginFactory
    public static Log4j2Appender createAppender(@PluginAttribute("name") final String name, @PluginAttribute("logtype") final String logtype, @PluginAttribute("category") final String category, @PluginAttribute("excludeFields") final String excludeFields, @PluginAttribute("whitelistfields") final String whitelistFields, @PluginAttribute("loggerWrapperLevel") final String wrapperLevel) {
        // Returning null tells Log4j2 the appender could not be created.
        if (name == null) {
            AbstractAppender.LOGGER.error("No name provided for Log4j2Appender");
            return null;
        }
        final Log4j2Appender log4j2Appender = new Log4j2Appender(name, null, null, false);
        log4j2Appender.properties.setLogtypeName(logtype);
        // A missing category leaves the holder's default; a present one is uppercased, so "audit"
        // is stored as "AUDIT".
        if(category!=null) {
        	log4j2Appender.properties.setCategory(category.toUpperCase());
        }
        // parseInt throws NumberFormatException for both null and text like "two", so one catch
        // covers an absent and a malformed attribute.
        try {
            log4j2Appender.properties.setWrapperLevel(Integer.parseInt(wrapperLevel));
        } catch (Exception e) {
            // missing or invalid wrapper level keeps the default
        }
        log4j2Appender.setExcludeFields(excludeFields);
        log4j2Appender.setwhitelistFields(whitelistFields);
        return log4j2Appender;
    }

}
