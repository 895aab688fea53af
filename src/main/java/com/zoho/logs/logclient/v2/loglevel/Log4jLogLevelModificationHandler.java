/*
 * Reads and sets Log4j 1 logger levels, converting JUL levels through LogLevelConverter.
 */
package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// Reports the effective level, which comes from an ancestor when the logger has none of
		// its own.
		return String.valueOf(Logger.getLogger(loggerName).getEffectiveLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if(!StringUtil.isNullOrEmpty(levelString)) {
			// Unknown names fall back to DEBUG; a null or empty string clears the logger's own
			// level so it inherits again.
			level = Level.toLevel(levelString);
		}
		Logger.getLogger(loggerName).setLevel(level);
	}
	
	@Override
	public String getEquivalentLevelFromJUL(java.util.logging.Level julLevel) {
		return LogLevelConverter.toLog4j(julLevel).toString();
	}
}
