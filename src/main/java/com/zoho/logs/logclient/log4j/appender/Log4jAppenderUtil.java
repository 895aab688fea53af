/*
 * Builds the field map for one log4j-style event, reading each optional field's on/off flag from
 * Log4jProperties. setExcludeFields and setWhitelistingFields set those flags from comma-separated
 * strings, so they have to run before formLogZLMap for the choices to apply. getSource scans a
 * fresh stack trace for the real caller frame. formLogZLMap uses the event's source frame for
 * class, method and line number when a wrapper level is set or line numbers are enabled. The
 * nested constants identify the JUL Logger.logp frame, which gets special handling.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ThrowablesUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.log4j.appender.event.Log4jLogEventBase;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.handlers.Log4jProperties;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.valve.IAMLogUtil;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.com.google.common.base.Throwables;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Log4jAppenderUtil {

  /**
   * Timestamp, level and message are always put; the other fields depend on the property flags.
   * Build details, war name, tags and custom fields are added in that order, after the throwable.
   */
  public static ZLMap formLogZLMap(Log4jLogEventBase event, Log4jProperties properties){
    ZLMap log = new ZLMap();
    log.put("_zl_timestamp", event.getTimeMillis());
    log.put("level", event.getLevel());

    if(properties.isLoggerNameNeeded()) {
      log.put("logger_name", event.getLoggerName());
    }
    if(properties.isThreadNameNeeded()) {
      log.put("thread_name", event.getThreadName());
    }
    if(properties.isThreadIdNeeded()) {
      // This is the id of the thread running this method, not a value stored in the event, so it
      // matches the logging thread only when the event is appended on that same thread.
      log.put("thread_id", Thread.currentThread().getId());
    }
    if(properties.isZuidNeeded()) {
      // When getZUID throws IllegalStateException, the zuid field is left out and the rest of the
      // map is still built.
      try {
        log.put("zuid", IAMLogUtil.getZUID());
      }catch(IllegalStateException e){

      }
    }
    if(properties.isReqIDNeeded()) {
      log.put("req_id", LogClientThreadLocal.getRequestID());
    }

    String category = properties.getCategory();
    if(category != null) {
      log.put("_zl_category", category);
    }

    log.put("message", event.getMessage());

    StackTraceElement traceElement = null;
    if(properties.isClassNameNeeded() || properties.isMethodNameNeeded()) {
      // The source frame is fetched only in these two cases; otherwise traceElement stays null and
      // the event's own class and method names are used.
      if(event.getLoggerWrapperLevel() != 0 || AgentConfig.isLogLineNumberEnabled()){
        traceElement = event.getSource();
        fillLineNoIfNeeded(traceElement, log);
      }

      // A logp frame names JUL's Logger.logp itself rather than the caller, so for that frame the
      // event's class and method are used instead of the trace.
      if(event.getLoggerWrapperLevel() != 0 && traceElement != null && !traceElement.getMethodName().equals(Log4jAppenderUtil.Log4jConstants.JUL_LOGP_METHOD_NAME)){
        populateLogSourceFromTrace(properties, traceElement,  log);
      }else{
        populateLogSourceFromEvent(properties, event, log);
      }
    }

    Throwable throwable = event.getThrown();
    if (throwable != null) {
      log.put("throwable", Throwables.getStackTraceAsString(throwable));
    }
    else
    {log.remove("throwable"); }

    LogClientUtil.populateBuildDetailsWithStage(log);

    log.put("war_name",Util.getWarName());

    // These tags come from thread-local flags on the current thread, not from the event.
    if(LogClientThreadLocal.isWebRequest())
    {
      com.zoho.logs.logclient.v2.json.Util.appendTagToMessage(log, "WebRequest");
    }

    if(LogClientThreadLocal.isTEScheduler())
    {
      com.zoho.logs.logclient.v2.json.Util.appendTagToMessage(log, "TaskEngine");
    }

    LogClientUtil.setCustomFields(log, LogClientThreadLocal.getCustomFieldsZLMap(properties.getLogtypeName()), LogClientThreadLocal.getCustomFields());

    return log;
  }

  // Walks the stack from the bottom to find the caller frame sitting loggerWrapperLevel frames past the logger implementation
  public static StackTraceElement getSource(String loggerImplementationClassName, int loggerWrapperLevel) {
    StackTraceElement returnTrace = null;

    try {
      Throwable t = new Throwable();
      List<StackTraceElement> stacks = ThrowablesUtil.lazyStackTrace(t);
      int depth = stacks.size();
      StackTraceElement trace;
      // Stack index 0 is this method's frame, and higher indexes are its callers. The scan starts
      // at the outermost frame and stops before index 0, so the first implementation-class match
      // is its outermost call, and frame i+1 is what called it.
      for (int i = depth - 1; i != 0; i--) {
        trace = stacks.get(i);
        String className = trace.getClassName();

        // A JUL logp frame is returned as soon as it is seen, even before any implementation frame
        // is found.
        if (className.equals(Log4jAppenderUtil.Log4jConstants.JUL_LOGGER_CLASS_NAME) && trace.getMethodName().equals(Log4jAppenderUtil.Log4jConstants.JUL_LOGP_METHOD_NAME)) {
          return trace;
        }
        if (className.equals(loggerImplementationClassName)) {
          // The skip passes over the wrapper frames to the real caller. Example: implementation at
          // i=5 with wrapper level 2 gives 8, because frames 6 and 7 are the wrappers.
          int targetIndex = i + 1 + loggerWrapperLevel;

          // Falls back to the immediate caller when the target is past the stack end. Example:
          // depth 8, i=5, level 3 gives 9, then 6. If i is the last index, the get throws, and the
          // catch makes the result null.
          if (targetIndex >= depth) {
            targetIndex -= loggerWrapperLevel;
          }
          returnTrace = stacks.get(targetIndex);
          return returnTrace;
        }
      }
    } catch (Exception ignore) {
    }
    return returnTrace;
  }

  /**
   * Each entry is put into appMsg under its own key; a null map does nothing.
   */
  public static void handleCustomFields(JSONObject appMsg, Map<String, Object> customFields)
  {
    if(customFields==null)
    {
      return;
    }
    Iterator<Map.Entry<String, Object>> it = customFields.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, Object> pairs = it.next();
      String key= pairs.getKey();
      Object val=pairs.getValue();
      appMsg.put(key,val);
    }
  }


  public static void setExcludeFields(String excludeFields, Log4jProperties properties) {

    if(excludeFields == null)
      return;

    // The split does not trim, so "classname, methodname" yields " methodname", which matches no
    // name.
    Iterable<String> split = Splitter.on(',').split(excludeFields.toLowerCase());
    Set<String> set = Sets.newHashSet(split);

    // Each flag is false only when its name is listed and true otherwise, so every call resets all
    // five flags. Example: "ClassName,threadId" turns off class name and thread id and enables the
    // other three.
    properties.setClassNameNeeded(!set.remove("classname"));
    properties.setMethodNameNeeded(!set.remove("methodname"));
    properties.setLoggerNameNeeded(!set.remove("loggername"));
    properties.setThreadNameNeeded(!set.remove("threadname"));
    properties.setThreadIdNeeded(!set.remove("threadid"));
  }

  public static void setWhitelistingFields(String whitelistingfields, Log4jProperties conf) {

    if(whitelistingfields == null)
      return;

    Iterable<String> split = Splitter.on(',').split(whitelistingfields.toLowerCase());
    Set<String> set = Sets.newHashSet(split);

    // Whitelisting works the other way: a field is enabled only when it is listed. Example: "zuid"
    // sets zuid on and req_id off.
    conf.setZuidNeeded(set.remove("zuid"));
    conf.setReqIDNeeded(set.remove("req_id"));
  }

  private static void populateLogSourceFromTrace(Log4jProperties properties, StackTraceElement traceElement, ZLMap log) {
    if(properties.isClassNameNeeded()) {
      log.put("class_name", traceElement.getClassName());
    }
    if(properties.isMethodNameNeeded()) {
      log.put("method", traceElement.getMethodName());
    }
  }

  private static void populateLogSourceFromEvent(Log4jProperties properties, Log4jLogEventBase event, ZLMap log) {
    if(properties.isClassNameNeeded()) {
      log.put("class_name", event.getClassName());
    }
    if(properties.isMethodNameNeeded()) {
      log.put("method", event.getMethodName());
    }
  }

  private static void fillLineNoIfNeeded(StackTraceElement traceElement, ZLMap log) {
    // Line numbers are skipped for the logp frame because that line belongs to Logger.logp rather
    // than the caller.
    if (traceElement != null && AgentConfig.isLogLineNumberEnabled() && !traceElement.getMethodName().equals(Log4jAppenderUtil.Log4jConstants.JUL_LOGP_METHOD_NAME)) {
      log.put("line_no", traceElement.getLineNumber());
    }
  }

  public static final class Log4jConstants {
    public static final String PARTIAL_MESSAGE_WARNING = " <--PART_MSG-->";
    /**
     * The marker's length is 15 characters.
     */
    public static final int PARTIAL_MESSAGE_WARNING_LENGTH = PARTIAL_MESSAGE_WARNING.length();
    public static final int FORMAT_ID = 3;
    public static final String JUL_LOGGER_CLASS_NAME = "java.util.logging.Logger";
    public static final String JUL_LOGP_METHOD_NAME = "logp";
  }
}
