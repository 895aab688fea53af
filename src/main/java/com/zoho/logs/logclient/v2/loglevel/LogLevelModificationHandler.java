/*
 * Framework-specific reading and setting of logger levels by name, with levels passed as strings.
 */
package com.zoho.logs.logclient.v2.loglevel;

import java.util.logging.Level;

public abstract class LogLevelModificationHandler {

	public abstract String getLevel(String loggerName);

	public abstract void setLevel(String loggerName, String levelString);

	public abstract String getEquivalentLevelFromJUL(Level julLevel);

}
