/*
 * A java.util.logging Handler that turns each LogRecord into a ZLMap and sends it through
 * LogAPI.log as the "application" log type. The constructor and publish both start the agent when
 * it is enabled. Until the agent handler is initialized, publish re-dispatches the record through
 * its logger instead of sending it. getAsZLMap builds the fields in stages: line number, logger
 * attributes, message, build details, thread-local request data, then custom fields. Most stages
 * catch their own exceptions so the rest of the record still gets built. warName is static and
 * shared by every instance.
 */
package com.zoho.logs.logclient.logger;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.ThrowablesUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.common.format.LogMessageFormat;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.valve.IAMLogUtil;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ApplicationLogHandler extends Handler{
  
  private static final Logger LOGGER = Logger.getLogger(ApplicationLogHandler.class.getName());
  private static final String UNBALANCED_SINGLE_QUOTES = "unbalanced_single_quotes";
  /**
   * Set by initializeWarName; an empty name from Util is stored as null, so the war_name field
   * then carries null.
   */
  private static String warName = null;
  
  public ApplicationLogHandler(){
    
    // With the agent disabled, the constructor does nothing and warName keeps its previous value.
    if(!AgentConfigManager.isLogAgentEnabled()){ 
      return;
    }
    
    AgentConfigManager.initializeLogsAgentHandlerIfNeeded();
    initializeWarName();
  }

  private void initializeWarName()
  {
    try {
      warName = StringUtil.isEmptyOrNull(Util.getWarName()) ? null : Util.getWarName();
    }catch(Exception e){
      // Before the agent handler is initialized, the failure propagates and construction fails;
      // after that, it is only logged.
      if (!AgentConfigManager.isAgentHandlerInitialized) {
        throw e;
      } else {
        LOGGER.log(Level.SEVERE,"Exception while Handler init", e);
      }
    }
  }
  public static String getWarName() {
    return warName;
  }

  private static void populateLoggerAttributes(LogRecord lc, ZLMap appMsg){
    String className=null;
    String loggerName= null;
    String method = null;
    try {
      className = lc.getSourceClassName();
      loggerName = lc.getLoggerName();
      method = lc.getSourceMethodName();

      appMsg.put("class_name", className);
      // logger_name is added only when it differs from the class name. Example: class "a.B" with
      // logger "a.B" omits it; logger "app" includes it.
      if(StringUtil.isEmptyOrNull(className) || !className.equals(loggerName)) {
        appMsg.put("logger_name", loggerName);
      }
      appMsg.put("method", method);
      Thread thread=Thread.currentThread();
      appMsg.put("thread_id", thread.getId());
      appMsg.put("thread_name", thread.getName());
      appMsg.put("_zl_process_id", Util.getProcessID());
      appMsg.put("war_name", warName);
      // A null level throws here, and the catch means the fields after this point are skipped
      // while earlier ones stay.
      appMsg.put("level", lc.getLevel().getName());
      appMsg.put("_zl_timestamp", lc.getMillis());
      appMsg.put("_zl_received_time", lc.getMillis());
      appMsg.put("seq_id", lc.getSequenceNumber());

    } catch (Exception e){
      if(AgentConfigManager.isAgentHandlerInitialized) {
        LoggerUtil.logPerMinute(LOGGER, Level.SEVERE,"Exception while populating logger attributes",e, "application");
      }
    }
  }

  private static void populateLogMessage(LogRecord lc, Throwable throwable, ZLMap appMsg){
    String message = null;
    try {
      message=lc.getMessage();
      Object prms[]=lc.getParameters();
      // Formatting happens only when parameters exist. In local mode the message becomes the
      // filled-in text. Otherwise the message stays a template and the parameters are sent
      // separately as message_params when there are any.
      if(null != prms && prms.length > 0)
      {
        LogMessageFormat logFormat=new LogMessageFormat(message);
        if(AgentConfigManager.isLocal()){
          message = logFormat.format(prms);
        } else {
          ZLList<ZLMap> messageParams = getMessageParamZLList(logFormat.getArgumentIndexes(),prms);
          if(messageParams.size() != 0) {
            appMsg.put("message_params", messageParams);
          }
        }
        if(!logFormat.isBalancedSingleQuotes()){
          com.zoho.logs.logclient.v2.json.Util.appendTagToMessage(appMsg, UNBALANCED_SINGLE_QUOTES);
        }
      }
    }catch(Exception e){
      // The error text reads class_name, method and line_no from appMsg, which is why getAsZLMap
      // fills those before calling this. "N/A" stands in when no line number was recorded.
      final String lineNo = appMsg.contains("line_no") ? String.valueOf(appMsg.get("line_no")) : "N/A";
      final StringBuilder sb = new StringBuilder(e.toString()).append(":");
      sb.append(appMsg.get("class_name")).append(".").append(appMsg.get("method"));
      sb.append(":").append(lineNo);
      sb.append(":").append(":").append(message);

      LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Unable to format message",new RuntimeLogException(LogException.LogErrorCodes.INVALID_VALUE, sb.toString(),e), "INVALID_TEMPLATE");
    }

    // message is assigned before formatting and replaced only on success, so when formatting fails
    // the raw template is still stored.
    if (message != null) {
      appMsg.put("message", message);
    }

    if(throwable != null){
      appMsg.put("throwable", getThrowable(throwable));
      // action_rule is attached only to records that carry a throwable during a web request.
      if(LogClientThreadLocal.isWebRequest() && AgentConfigManager.isActionRuleEnabled())
      {
        String actionRuleDetails = LogClientThreadLocal.getActionRuleDetails();
        if(StringUtil.isNotEmptyOrNull(actionRuleDetails))
        {
          appMsg.put("action_rule", actionRuleDetails);
        }
      }
    }
  }


  public static ZLMap getAsZLMap(LogRecord lc, Throwable throwable, Map<String, Object> customFields){
    ZLMap appMsg = new ZLMap();

    try{
      if(AgentConfig.isLogLineNumberEnabled()){
        fillLineNo(appMsg);
      }
    } catch(Exception e){
      if (AgentConfigManager.isAgentHandlerInitialized) {
        LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Exception while populating line no", e, "application");
      }
    }

    // Order matters here: populateLogMessage reports its formatting errors using the line number
    // and attributes already put into appMsg.
    populateLoggerAttributes(lc, appMsg);
    populateLogMessage(lc, throwable, appMsg);

    LogClientUtil.populateBuildDetailsWithStage(appMsg);

    try
    {
      String reqID = LogClientThreadLocal.getRequestID();
      if(reqID!=null)
      {
        appMsg.put("req_id", reqID);
      }
      // _zl_search is written only to switch search off; when search is enabled the field is
      // absent.
      if(!LogClientThreadLocal.isSearchEnabled())
      {
        appMsg.put("_zl_search", false);
      }
      appMsg.put("logger_key", LogClientThreadLocal.getLoggerKey());
      // If getZUID throws IllegalStateException, the rest of the block is silently skipped: req_id
      // and logger_key stay, but zuid, ticket_digest and the tags are missing.
      appMsg.put("zuid", IAMLogUtil.getZUID());
      appMsg.put("ticket_digest", IAMLogUtil.getTicketDigest());

      if(LogClientThreadLocal.isWebRequest())
      {
        com.zoho.logs.logclient.v2.json.Util.appendTagToMessage(appMsg, "WebRequest");
      }
      if(LogClientThreadLocal.isTEScheduler())
      {
        com.zoho.logs.logclient.v2.json.Util.appendTagToMessage(appMsg, "TaskEngine");
      }
    }catch(IllegalStateException e){

    }catch (Exception e) {
      if(AgentConfigManager.isAgentHandlerInitialized) {
        LoggerUtil.logPerMinute(LOGGER, Level.SEVERE,"Exception while populating other attributes",e, "application");
      }
    }

    // Custom fields are looked up for the "application" log type, after every other field has been
    // set.
    LogClientUtil.setCustomFields(appMsg,LogClientThreadLocal.getCustomFieldsZLMap("application"),LogClientThreadLocal.getCustomFields());


    return appMsg;
  }

  private static void fillLineNo(ZLMap appMsg){
    final StackTraceElement frame = ThrowablesUtil.getCurrentStackTraceElement();
    if (frame != null) {
      appMsg.put("line_no", frame.getLineNumber());
    }
  }

  /**
   * Produces one entry per template argument index, in template order. An index beyond the array
   * gives an entry with only its index, and a null parameter becomes "null". Example: indexes
   * {0,2} with ["a"] give [{value:"a",index:0},{index:2}].
   */
  private static ZLList<ZLMap> getMessageParamZLList(int[] argumentIndexes, Object[] prms) {
    ZLList<ZLMap> result = new ZLList<>(ZLMap.class);
    if(prms == null) {
      return result;
    }
    for(int index : argumentIndexes){
      Object obj = null;
      if(index < prms.length){
        obj = prms[index];
        if(obj == null){
          obj = "null";
        }
      }
      populateZLList(result, obj, index);
    }

    return result;
  }

  private static String getThrowable(Throwable t){
    return  Throwables.getStackTraceAsString(t);
  }

  private static void populateZLList(ZLList<ZLMap> result, Object obj, int i) {
    ZLMap json = new ZLMap();
    if(obj == null){
      json.put("index",i);
      result.add(json);
      return;
    }
    // Integral types, including BigInteger under 64 bits, are sent as long. Other Numbers, such as
    // a 71-bit BigInteger for 2^70 or a Double, are sent as double. Everything else is sent as its
    // string form.
    if ((obj instanceof Long)
        || (obj instanceof Integer)
        || (obj instanceof Short)
        || (obj instanceof Byte)
        || (obj instanceof AtomicInteger)
        || (obj instanceof AtomicLong)
        || ((obj instanceof BigInteger) && ((BigInteger) obj).bitLength() < 64)) {
      json.put("value",((Number) obj).longValue());
    }
    else if(obj instanceof Number){
      json.put("value",((Number) obj).doubleValue());
    }
    else
      json.put("value",String.valueOf(obj));

    json.put("index",i);
    result.add(json);
  }

  /**
   * Nothing is buffered in this handler, so close and flush have no work.
   */
  @Override
  public void close() throws SecurityException {
  }

  @Override
  public void flush() {
  }

  @Override
  public void publish(LogRecord lc) {

    if(!AgentConfigManager.isLogAgentEnabled()){ 
      return;
    }

    // The record is logged again through its logger so that, once initialization is done, this
    // handler can process it normally.
    if(!AgentConfigManager.isAgentHandlerInitialized){
      AgentConfigManager.initializeLogsAgentHandlerIfNeeded();
      initializeWarName(); // the constructor skipped it when JUL created this handler during the agent's start
      Logger.getLogger(lc.getLoggerName()).log(lc);
      return;
    }

    Throwable throwable = lc.getThrown();
    try {
      // Passes null custom fields.
      ZLMap appMsg = getAsZLMap(lc, throwable, null);
      LogAPI.log("application", appMsg);
      // The count is incremented only after LogAPI.log returns without throwing.
      LogClientThreadLocal.incrementApplicationLogCount();
    }catch (Exception e) {
      if(AgentConfigManager.isAgentHandlerInitialized) {
        LoggerUtil.logPerMinute(LOGGER, Level.SEVERE,"Error while adding log",e, "application");
      }
    }
  }

}
