/*
 * Reads and sets levels of java.util.logging loggers, where JUL level names need no conversion.
 */
package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JULLogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// Yields the string "null" when the logger has no level of its own.
		return String.valueOf(Logger.getLogger(loggerName).getLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if(!StringUtil.isNullOrEmpty(levelString)) {
			// Level.parse rejects unknown names with IllegalArgumentException; a null or empty
			// string clears the level so it is inherited.
			level = Level.parse(levelString);
		}
		Logger.getLogger(loggerName).setLevel(level);
	}
	
	@Override
	public String getEquivalentLevelFromJUL(Level julLevel) {
		return julLevel.getName();
	}
}
