/*
 * Sends log records to Kafka through a shared MessageReceiver. Each record is tagged with a
 * MessageKey built from org ID, log type ID, message format, the MM_TCP source, service ID,
 * account and app IP. init resolves those IDs from the common configuration at construction. open
 * and writeHeader fetch and ping the receiver, and rotate re-pings it and retries unresolved IDs.
 * write checks readiness and size before sendData, which maps the receiver's result through
 * getStatus and turns a failure into status 1 or an exception.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.StartDateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.util.LogSource;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.kafka.KafkaConfUtil;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.manager.kafka.MessageReceiver;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaWriter extends LogWriter {

  private static final Logger LOGGER = Logger.getLogger(KafkaWriter.class.getName());

  protected String keystr;
  protected String orgID;
  protected String serviceName;
  protected long logTypeID;
  protected int messageFormat;
  protected MessageKey key;
  protected MessageReceiver msgReceiver = null;
  /**
   * Name of the custom field that carries the org_service_logtype string in this thread's log
   * context while a send failure is logged.
   */
  private static final String OSL_CUSTOM_FIELD = "_c_logs_org_service_logtype";
  /**
   * -1 means the service ID is not resolved yet; updateServiceIDIfNegative retries the lookup.
   */
  protected long serviceId=-1;


  public KafkaWriter(LogManager logManager, WriterConf writerConf) throws Exception {
    super(logManager, writerConf);
    init();
  }

  protected void init() throws Exception {
    keystr = logManager.getLogHeaderConf().getUniqueKey();
    serviceName = logManager.getLogHeaderConf().getServiceName();
    orgID = logManager.getLogHeaderConf().getOrgId();
    logTypeID = CommonMMOrServerConf.confObj.getLogTypeID(orgID, logManager
        .getLogHeaderConf().getLogType());
    FormatAPI.FORMAT logFormat = logManager.getLogHeaderConf().getLogFormat();
    // With no configured log format, MIXED is used; the format type is narrowed to int here and to
    // short in the key.
    messageFormat = logFormat == null ? (int) FormatAPI.FORMAT.MIXED.getFormatType() : (int) logFormat.getFormatType();

    serviceId = CommonMMOrServerConf.confObj.getServiceID(orgID, serviceName); // NO I18N
    // orgID must parse as a long, otherwise NumberFormatException ends construction.
    key = new MessageKey(Long.parseLong(orgID), logTypeID, (short) messageFormat,
      (short) LogSource.MM_TCP.getNumber(), serviceId, logManager.getLogHeaderConf().getAccount(),
      logManager.getLogHeaderConf().getAppIpAddress(), null);
    LOGGER.log(Level.INFO, "KafkaWriter Initialized for {0} with key {1}.", new Object[]{keystr, key});
  }

  @Override
  public void writeHeader(byte[] data) throws Exception {
    ping();
  }

  private void ping() throws Exception {
    // The receiver is fetched once and cached; the second null check catches the case where none
    // is available.
    if (msgReceiver == null) {
      msgReceiver = KafkaConfUtil.getMessageReceiver();
    }
    if (msgReceiver == null) {
      throw new LogManagerException(
        LogManagerException.LogManagerErrorCodes.KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED,
          "Kafka Message Handler Not Initialised" + logManager.getLogHeaderConf() // No I18n
          .getUniqueKey()); // No I18N
    }
    try {
      if (!CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
        throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_CONF_NOT_AVAILABLE,
            "Kafka Configuration Not available"); // NO I18N
      }
      msgReceiver.ping(this, key);
    } catch (Exception e) {
      // A LogException is rethrown unchanged; any other failure is logged and replaced by a
      // KAFKA_WRITER_PING_FAILED exception.
      if (e instanceof LogException ) {
        throw e;
      }
      LOGGER.log(Level.SEVERE, "KafkaWriter ping failed due to,", e); // No I18N
      throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_WRITER_PING_FAILED,
          "Kafka Writer ping failed for " + logManager.getLogHeaderConf().getUniqueKey()); // NO I18N
    }
  }

  @Override
  public boolean isRotateSupported() {
    return true;
  }

  @Override
  public boolean isRetrySupported() {
    return true;
  }

  @Override
  public int rotate() throws Exception {

    // With no receiver, rotation returns 4, the same status as the base LogWriter.rotate.
    if (msgReceiver == null) {
      return 4;
    }
    // When this service has no forwarding type and rotation is not already flagged, a completed
    // rotation arms the next one: the needed flag is set and the completed flag is cleared.
    if (ServiceConfigurations.getMessageForwardingType(serviceName) == null
        && !ServiceConfigurations.isMessageForwardingTypeRotationNeeded()) {
      if (ServiceConfigurations.isRotationCompleted()) {
        LOGGER.log(Level.INFO, "Rotation enabled");
        ServiceConfigurations.setMessageForwardingTypeRotationNeeded(true);
        ServiceConfigurations.setRoatationCompleted(false);
      }
    }
    updateServiceIDIfNegative();
    // The rotation time moves to the start of the current minute before the ping, so it advances
    // even if the ping then throws.
    setLastRotatedTime(StartDateTimeUtil.getCurrentMinuteStartTime());
    ping();
    return getStatus(msgReceiver.rotate());
  }

  // Retries the service and log type lookup when either was unresolved, rebuilding the key once both are known.
  private void updateServiceIDIfNegative() {
    if (serviceId == -1 || logTypeID == -1) {
      try {
        serviceId = CommonMMOrServerConf.confObj.getServiceID(orgID, serviceName); // NO I18N
        logTypeID = CommonMMOrServerConf.confObj.getLogTypeID(orgID, logManager
            .getLogHeaderConf().getLogType());
        if (serviceId != -1 && logTypeID != -1) {
          key = new MessageKey(Long.parseLong(orgID), logTypeID,
            (short)messageFormat, (short)LogSource.MM_TCP.getNumber(), serviceId,
              logManager.getLogHeaderConf().getAccount(),
              logManager.getLogHeaderConf().getAppIpAddress(), null);
        }
      } catch (Exception ignore) {
      }
    }
  }

  @Override
  public void open() throws Exception {
    // Set before the receiver lookup, so the writer reports itself opened even if the lookup or
    // the ping throws.
    openComplete = true;
    // Only a freshly fetched receiver is pinged here; a cached one is not.
    if (msgReceiver == null) {
      msgReceiver = KafkaConfUtil.getMessageReceiver();
      ping();
    }
    if (msgReceiver == null) {
      throw new LogManagerException(
        LogManagerException.LogManagerErrorCodes.KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED,
        "Kafka Message Handler Not Initialised" + logManager.getLogHeaderConf() // No I18n
          .getUniqueKey()); // No I18N
    }
    updateServiceIDIfNegative();
  }

  protected boolean isReadyForSend() {
    return (msgReceiver != null);
  }

  protected boolean isValid(byte logdata[]) {
    if (logdata == null || logdata.length == 0) {
      return false;
    }
    // The limit is 1.5 * 1024 * 1024 = 1,572,864 bytes; larger records are dropped, and write
    // reports them as status 1.
    if (logdata.length > 1.5 * 1024 * 1024) {
      LOGGER.log(Level.INFO, "Discarding a log as its more than 1.5MB for {0}.", keystr);
      return false;
    }
    return true;
  }

  @Override
  public int write(byte[] entry) throws Exception {
    // Status 0 means no receiver yet; empty or oversized entries return 1 without sending.
    if (!isReadyForSend()) {
      return 0;
    }
    if (!isValid(entry)) {
      return 1;
    }
    return (sendData(orgID, serviceId, logTypeID, key, entry, false));
  }

  protected int sendData(String orgID, long serviceId, long logTypeID, MessageKey key, byte[] entry, boolean isSyslog) throws Exception {
    int responseStatus = 1;
    try {
      responseStatus = getStatus(msgReceiver.processData(this, key, entry,
              null, isSyslog, null));
      return responseStatus;
    } catch (Exception e) {
      StringBuilder osl = new StringBuilder();
      osl.append(orgID);
      osl.append("_");
      osl.append(serviceId);
      osl.append("_");
      osl.append(logTypeID);
      LogClientThreadLocal.addCustomField("application", OSL_CUSTOM_FIELD, osl.toString());
      // An invalid service name is logged through LoggerUtil.logPerMinute keyed by the key's IP.
      // An InvocationTargetException is logged with org, service and log type. Both of these
      // return 1; any other exception is rethrown as KAFKA_SEND_FAILURE.
      if (e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME)) {
        LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Invalid service/LogType name from message " + new String(entry) + " ServiceName: ", key.getIP());
      } else if (e instanceof InvocationTargetException) {
        LOGGER.log(Level.INFO, "Exception while sending data to kafka for OrgID:" + orgID + "ServiCEID" + serviceId + "LogType" + logTypeID + "Message" + new String(entry), e);
      } else {
        LOGGER.log(Level.INFO, "exception is ", e);
        // The custom field is removed on every exit path, so it does not stay attached to later
        // log calls on this thread.
        LogClientThreadLocal.removeCustomField("application", OSL_CUSTOM_FIELD);
        throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_SEND_FAILURE, "Unable to send to Kafka");
      }
      LogClientThreadLocal.removeCustomField("application", OSL_CUSTOM_FIELD);
      return 1;
    }
  }

  @Override
  public void close() throws Exception {
    if (msgReceiver == null) {
      return;
    }
    msgReceiver.close();
  }

  @Override
  public void flush() {
  }

  // A status of 2 is reported as 1 when the manager uses an LB queue.
  private int getStatus(int result) {
    // Matches LogWriter.getWriteSuccessStatus, which also gives 1 instead of 2 for LB-queue
    // managers; all other results pass through unchanged.
    if(result == 2 && logManager.isLBQueue()) {
      return 1;
    }
    return result;
  }

}
