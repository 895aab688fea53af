/*
 * Driver Log implementation that picks a delegate once at construction and forwards every call to
 * it. When the war name is "ROOT" it loads a fingerprinting logger reflectively by class name.
 * Otherwise, or if that load fails, it uses LogsProfilingLogger. Filtering and formatting are left
 * entirely to the delegate.
 */
package com.zoho.logs.fw.profiler.database;

import com.mysql.jdbc.log.Log;
import com.zoho.logs.logclient.LogClientUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQL Profiling Logger -  Handles Default Loggers and Loggers provided by LibComponents
 *
 */
public class SQLProfilingLogger implements Log {

  /**
   * Set only in the constructor and never reassigned.
   */
  private Log log;
  private static final Logger LOGGER = Logger.getLogger(SQLProfilingLogger.class.getName());

  public SQLProfilingLogger(String name) {
    if ("ROOT".equals(LogClientUtil.getWarName())) {
      try {
        // Loading by name means the class is needed only at runtime; it must have a public
        // constructor taking a String.
        Constructor<?> constructor = Class.forName("com.zoho.logs.sql.profiler.LogsFingerprintingLogger").getConstructor(String.class);
        log = (Log) constructor.newInstance(name);
      } catch (NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        LOGGER.log(Level.WARNING, "Exception while initializing com.zoho.logs.sql.profiler.LogsFingerprintingLogger ", e);
        // On any of these reflective failures the default profiler logger is used, so logging
        // still works.
        log = new LogsProfilingLogger(name);
      }
    } else {
      log = new LogsProfilingLogger(name);
    }
    // Runs whichever delegate was chosen; LogsProfilingLogger also runs it in its own constructor.
    ProfilingUtil.init();
  }

  @Override
  public boolean isDebugEnabled() {
    return log.isDebugEnabled();
  }

  @Override
  public boolean isErrorEnabled() {
    return log.isErrorEnabled();
  }

  /**
   * Reports the delegate's error level in place of its fatal level.
   */
  public boolean isFatalEnabled() {
    return log.isErrorEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return log.isInfoEnabled();
  }

  @Override
  public boolean isTraceEnabled() {
    return log.isTraceEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return log.isWarnEnabled();
  }

  @Override
  public void logDebug(Object msg) {
    log.logDebug(msg);
  }

  @Override
  public void logDebug(Object msg, Throwable thrown) {
    log.logDebug(msg, thrown);
  }

  @Override
  public void logError(Object msg) {
    log.logError(msg);
  }

  @Override
  public void logError(Object msg, Throwable thrown) {
    log.logError(msg, thrown);
  }

  @Override
  public void logFatal(Object msg) {
    log.logFatal(msg);
  }

  @Override
  public void logFatal(Object msg, Throwable thrown) {
    log.logFatal(msg, thrown);
  }

  @Override
  public void logInfo(Object msg) {
    log.logInfo(msg);
  }

  @Override
  public void logInfo(Object msg, Throwable thrown) {
    log.logInfo(msg, thrown);
  }

  @Override
  public void logTrace(Object msg) {
    log.logTrace(msg);
  }

  @Override
  public void logTrace(Object msg, Throwable thrown) {
    log.logTrace(msg, thrown);
  }

  @Override
  public void logWarn(Object msg) {
    log.logWarn(msg);
  }

  @Override
  public void logWarn(Object msg, Throwable thrown) {
    log.logWarn(msg, thrown);
  }
}
