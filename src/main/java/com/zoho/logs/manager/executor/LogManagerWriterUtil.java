/*
 * Helpers for writer threads cover three jobs: periodic expiration of connectionless log managers,
 * creation of such managers from a unique key, and framing of upload records behind a leading type
 * byte. preRun passes its last expiration time in and stores the returned value, so a pass runs at
 * most once every two minutes. Managers created here are marked connection-closed, which makes
 * them eligible for eviction once idle.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.date.DurationUtil;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.queue.LogQueue;

import java.nio.charset.StandardCharsets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManagerWriterUtil {
  private static final Logger LOGGER = Logger.getLogger(LogManagerWriterUtil.class.getName());
  /**
   * One minute. Passes are throttled to twice this (120,000 ms), and an MMAP-queue manager must be
   * idle longer than this to be evicted.
   */
  private static final long TEMP_LM_MIN_ACTIVE_TIME = 60 * 1000;

  public static long handleConnectionLessLogManagerExpiration(Map<String, LogManager> lmMMAPQ, Map<String, LogManager> lmLBQ,
      long lastRunTime) {

    long time = DateTimeUtil.getCurrentTimeMillis();

    // With a last run at 0, a call at 119,999 ms returns 0 unchanged; a call at 120,000 ms runs
    // and returns 120,000.
    if (time - lastRunTime < TEMP_LM_MIN_ACTIVE_TIME * 2) {
      return lastRunTime;
    }

    process(lmMMAPQ, time);

    process(lmLBQ, time);
    return time;
  }

  /**
   * LB managers are only stopped and stay in the map; other managers are stopped and removed. Any
   * exception ends the pass for this map, and the remaining keys wait for the next pass.
   */
  private static void process(Map<String, LogManager> lmMap, long time) {
    Set<String> unqiKeys = lmMap.keySet();

    for (String unqiKey : unqiKeys) {

      try {

        LogManager logManager = lmMap.get(unqiKey);
        LogWriterHandler writerHandler = logManager.getLogWriterHandler();


        // The manager is stopped only if every registry queue is empty and the connection is
        // closed; an empty registry list also leaves allQueueEmpty true.
        if(logManager.isLBQueue()) {
          List<LogWriterRegistry> writerRegList = writerHandler.getLogWriterRegistryList();
          boolean allQueueEmpty = true;
          for (LogWriterRegistry writerReg : writerRegList) {
            if (writerReg.getQueue().sizeInt() == 0 && logManager.isConnectionClosed()) {
              // Queue is empty and the connection is closed
              continue;
            } else {
              allQueueEmpty = false;
              LOGGER.log(Level.FINER, "LogManager :{0} Writer:{1}, QueueSize:{2} ConnClosed:{3}. Not Evicting.",
                  new Object[] { unqiKey, writerReg.getLogWriter().getName(), writerReg.getQueue().sizeInt(),
                      logManager.isConnectionClosed() });
              break;
            }
          }
          
          if(allQueueEmpty) {
            // All queues are empty and the connection is closed, so stop the log manager
            logManager.stopLogManager();
            LOGGER.log(Level.INFO, "Envicting temp LB log manager {0}", unqiKey);
          }
          
        } else {
          Iterator<LogWriterRegistry> writerRegistries = writerHandler.getLogWriterRegistryList().iterator();
          if (writerRegistries.hasNext()) {
            LogWriterRegistry writerRegistry = writerRegistries.next();

            long lastMessageSentTime = writerRegistry.getLastMessageSentTime();

            // At 200,000 ms with a last send at 139,999 ms, the gap is 60,001, so a closed manager
            // is evicted.
            if (time - lastMessageSentTime > TEMP_LM_MIN_ACTIVE_TIME && logManager.isConnectionClosed()) {
              logManager.stopLogManager();
              lmMap.remove(unqiKey);
              LOGGER.log(Level.INFO, "Envicting temp log manager {0}, (time-lastMessageSentTime):{1}, lastMessageSentTime:{2} ",
                  new Object[] {unqiKey, DurationUtil.humanReadable(time - lastMessageSentTime) , 
                      DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(lastMessageSentTime) 
                      });
            }
          } else {
            LOGGER.log(Level.INFO, "No writerRegisteries for {0}", unqiKey);
          }
        }
      } catch (Exception ex) {
        LOGGER.log(Level.INFO, "Exception while envicting temp log manager " + unqiKey, ex);
        break;
      }
    }


  }

  /**
   * Key "1" gets syslog defaults with DUMMY fields. A key containing "_" is split into service,
   * address, account, log type, org id and an optional format. A split with fewer than five parts
   * throws on indexing.
   */
  public static LogManager createConnectionLessLogManager(String uniqueKey, LogQueue queue) throws Exception{

    LOGGER.log(Level.INFO, "{0} Creating temp LogManager for {1}", new Object[]{ queue, uniqueKey});
    LogManagerProperties logManagerProperties = new LogManagerProperties();

    logManagerProperties.setQueue(queue);

    logManagerProperties.setLogManagerConfPath(LogManagerUtil.getLogManagerConfFilePath());

    logManagerProperties.setIsReaderNeeded(false);

    LogHeaderConf headerConf = new LogHeaderConf();

    LogManager manager = null;

    if (uniqueKey.equals("1")) { // syslog
      headerConf.setServiceName("DUMMY");
      headerConf.setAppIpAddress("DUMMY");
      headerConf.setAccount("DUMMY");
      String logType = "syslog";
      headerConf.setLogType(logType);
      headerConf.setOrgId("DUMMY");
      headerConf.setHeader(null);
      headerConf.setUniqueKey(uniqueKey);
      headerConf.setLogFormat(FormatAPI.FORMAT.MIXED);

      manager = LogManager.getLogManager(logType, logManagerProperties, headerConf);
    } else if (uniqueKey.contains("_")) {

      // "svc_host1_acct_access_42" gives service svc, address host1, account acct, type access,
      // org 42 and format MIXED.
      String[] uniqueKeyParts = uniqueKey.split("_");

      headerConf.setServiceName(uniqueKeyParts[0]);
      headerConf.setAppIpAddress(uniqueKeyParts[1]);
      headerConf.setAccount(uniqueKeyParts[2]);
      String logType = uniqueKeyParts[3];
      headerConf.setLogType(logType);
      headerConf.setOrgId(uniqueKeyParts[4]);
      headerConf.setHeader(null);
      headerConf.setUniqueKey(uniqueKey);

      if (uniqueKeyParts.length > 5) {
        headerConf.setLogFormat(FormatAPI.FORMAT.getFormat(uniqueKeyParts[5]));
      } else {
        headerConf.setLogFormat(FormatAPI.FORMAT.MIXED);
      }

      manager = LogManager.getLogManager(logType, logManagerProperties, headerConf);
    }
      
      // Only the first registry is logged; this throws if the manager has none.
      LogWriterRegistry writerReg = manager.getLogWriterHandler().getLogWriterRegistryList().iterator().next();
      LOGGER.log(Level.INFO, "{0} ConnectionLessLogManager created for {1}",
          new Object[] { writerReg.getQueue(), uniqueKey });
      // Marking it closed lets process evict it after a minute without sends.
      manager.setConnectionClosed(true);
      return manager;
  }


  /** First byte of a record sent by an upload: a control packet (start or end of a file) or data. */
  private static final byte CONTROL_PACKET = 1;
  private static final byte DATA_PACKET = 0;

  /**
   * Sends the control packet of a file upload, marked "isend" at its end. Returns true when it
   * could not be sent.
   */
  public static boolean sendControlPacket(LogManager logManager, boolean isEnd, JSONObject controlPacket) {
    // Copies through text so the caller's object is untouched; "isend" replaces any existing
    // value.
    JSONObject packet = new JSONObject(controlPacket.toString());
    packet.put("isend", isEnd);
    // The packet text is sent as UTF-8 bytes.
    return writeWithFirstByte(logManager, CONTROL_PACKET, packet.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Sends one record of a file upload. Returns true when it could not be sent.
   */
  public static boolean writeDataWithControlByte(LogManager logManager, byte[] data) {
    return writeWithFirstByte(logManager, DATA_PACKET, data);
  }

  /**
   * Prepends the type byte, so 3 data bytes become a 4-byte record starting with 0 or 1. Returns
   * true when write returns 0 or throws, and false for any other result.
   */
  private static boolean writeWithFirstByte(LogManager logManager, byte firstByte, byte[] data) {
    byte[] record = new byte[data.length + 1];
    record[0] = firstByte;
    System.arraycopy(data, 0, record, 1, data.length);
    try {
      return logManager.write(record) == 0;
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Unable to send the upload record of " + logManager, e);
      return true;
    }
  }

}
