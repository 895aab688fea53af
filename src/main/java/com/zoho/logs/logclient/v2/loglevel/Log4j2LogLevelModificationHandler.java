/*
 * Reads and sets Log4j 2 logger levels, converting JUL levels through LogLevelConverter.
 */
package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4j2LogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		return String.valueOf(LogManager.getLogger(loggerName).getLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if(!StringUtil.isNullOrEmpty(levelString)) {
			// Level.toLevel falls back to DEBUG for a name it does not recognise, so bad input
			// changes the level rather than failing.
			level = Level.toLevel(levelString);
		}
		// Goes through Configurator to change the level in the active configuration; a null or
		// empty string is passed on as null.
		Configurator.setLevel(loggerName, level);
	}
	
	@Override
	public String getEquivalentLevelFromJUL(java.util.logging.Level julLevel) {
		return LogLevelConverter.toLog4j2(julLevel).toString();
	}
}
