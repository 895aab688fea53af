/*
 * Receives the MySQL driver's logging and profiler events and, only while profiling is enabled,
 * forwards them to an SLF4J logger named by the constructor argument. getMsgStr decides for each
 * message whether to log text or record state. Query events open, fill and close a TransactionInfo
 * held on this instance, and each transaction is added to the calling thread's RequestInfo so
 * LogsProfilingFilter can print it when the request ends. A static map shared by all instances
 * keeps recent per-connection activity. Every log method clears thread-local custom fields
 * afterwards, because getMsgStr may set them for the message it returns.
 */
package com.zoho.logs.fw.profiler.database;

import com.mysql.jdbc.log.Log;
import com.mysql.jdbc.profiler.ProfilerEvent;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * Custom Profiler Logger- Capture DB Queries Execution Time
 */
public class LogsProfilingLogger implements Log {

  /**
   * Per-instance counter starting at 0, so the first transaction begun by an instance gets id 1.
   */
  private AtomicInteger transactionID = new AtomicInteger();
  private static final Logger LOGGER = Logger.getLogger(LogsProfilingLogger.class.getName());
  /**
   * Insertion-ordered and capped at 30: putting a 31st id evicts the one inserted first. The map
   * is shared across instances, so every access synchronizes on the map itself.
   */
  private static final LinkedHashMap<Long, ConnectionInfo> LIVE_DB_CONNECTIONS = new LinkedHashMap<Long, ConnectionInfo>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
      return size() > 30;
    }
  };

  /**
   * Non-null from an "autocommit=0" message until the next commit or rollback message; while null,
   * queries are logged one by one.
   */
  private TransactionInfo transactionInfo;
  private org.slf4j.Logger log;

  public LogsProfilingLogger(String name) {
    log = LoggerFactory.getLogger(name);
    // Every construction repeats the pool plugin lookup.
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
   * SLF4J has no fatal level, so fatal maps to error here and in both logFatal methods.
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
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.debug(msgStr);
      }
    } finally {
      // Runs even if logging throws, removing any fields getMsgStr set for this message.
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logDebug(Object msg, Throwable thrown) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.debug(msgStr, thrown);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logError(Object msg) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.error(msgStr);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logError(Object msg, Throwable thrown) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.error(msgStr, thrown);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logFatal(Object msg) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.error(msgStr);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logFatal(Object msg, Throwable thrown) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.error(msgStr, thrown);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logInfo(Object msg) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.info(msgStr);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logInfo(Object msg, Throwable thrown) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.info(msgStr, thrown);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logTrace(Object msg) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.trace(msgStr);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logTrace(Object msg, Throwable thrown) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.trace(msgStr, thrown);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logWarn(Object msg) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.warn(msgStr);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  @Override
  public void logWarn(Object msg, Throwable thrown) {
    try {
      String msgStr = getMsgStr(msg);
      if (msgStr != null) {
        log.warn(msgStr, thrown);
      }
    } finally {
      LogClientThreadLocal.clearCustomFields();
    }
  }

  /**
   * Returns the text to log, or null when nothing should be logged because profiling is off or the
   * event only updated transaction state.
   */
  private String getMsgStr(Object msg) {
    if (!LogsProfilingFilter.isProflingEnabled()) {
      return null;
    }

    // Messages that are not profiler events are logged unchanged.
    if (!(msg instanceof ProfilerEvent)) {
      return msg.toString();
    }

    ProfilerEvent pe = (ProfilerEvent) msg;
    if (pe.getEventType() == 3) {
      String queryMessage = pe.getMessage();
      // "autocommit=0" also contains "commit", so it must be tested first; while a transaction is
      // already open it is ignored.
      if (queryMessage.contains("autocommit=0")) {
        if (transactionInfo == null) {
          beginTransaction(pe.getConnectionId());
        }
      } else if ((queryMessage.contains("commit") || queryMessage.contains("rollback")) && transactionInfo != null) {
        endTransaction(pe.getConnectionId(), queryMessage.contains("commit") ? " COMMITED" : " ROLLBACKED");
      } else if (!queryMessage.contains("autocommit=1")) {
        // Outside a transaction each query becomes its own record, with connection id and duration
        // attached as custom fields; inside one, it is added to the transaction instead.
        if (transactionInfo == null) {
          Map<String, Object> customFields = new HashMap<>();
          customFields.put("_c_connection_id", pe.getConnectionId());
          customFields.put("_c_duration", ProfilingUtil.getDurationInMillis(pe));

          LogClientThreadLocal.setCustomFields(customFields);
          return "Transaction less Query : " + queryMessage;
        } else {
          transactionInfo.startQuery(queryMessage, ProfilingUtil.getDurationInMillis(pe));
        }
      }
    } else if (pe.getEventType() == 5) {
      if (transactionInfo != null) {
        transactionInfo.endQuery(ProfilingUtil.getDurationInMillis(pe));

        ConnectionInfo connectioInfo;
        synchronized (LIVE_DB_CONNECTIONS) {
          connectioInfo = LIVE_DB_CONNECTIONS.get(pe.getConnectionId());
        }
        if (connectioInfo != null) {
          connectioInfo.setCurrentTransactionQuery(transactionInfo.getTransactionID() + "_" + transactionInfo.getQueryCount(), transactionInfo.getRecentQueryExecutionTime());
        }
      }
    } else {
      // Profiler events of any other type are logged through their toString.
      return msg.toString();
    }

    return null;
  }

  /**
   * Adds the transaction to the thread's RequestInfo for printing at request end. A connection id
   * not yet in the map gets a new entry, and connection stats are printed only on that first
   * sighting.
   */
  private void beginTransaction(Long connectionID) {
    transactionID.incrementAndGet();//Begin transaction
    transactionInfo = new TransactionInfo(transactionID.get(), connectionID);
    ProfilerThreadLocal.addDBTransaction(transactionInfo);

    synchronized (LIVE_DB_CONNECTIONS) {
      if (LIVE_DB_CONNECTIONS.get(connectionID) == null) {
        LIVE_DB_CONNECTIONS.put(connectionID, new ConnectionInfo(connectionID));
        ProfilingUtil.printConnectionStats(LIVE_DB_CONNECTIONS.values());
      }
    }
  }

  /**
   * Clearing transactionInfo sends later queries down the transaction-less path until the next
   * "autocommit=0"; the connection records the counter's current value as its last transaction.
   */
  private void endTransaction(Long connectionID, String queryStatus) {
    transactionInfo.markTransactionComplete(queryStatus);
    transactionInfo = null;

    ConnectionInfo connectioInfo;
    synchronized (LIVE_DB_CONNECTIONS) {
      connectioInfo = LIVE_DB_CONNECTIONS.get(connectionID);
    }
    if (connectioInfo != null) {
      connectioInfo.updateLastExecutedTransaction(transactionID.get());
    }
  }

  /**
   * Called whenever the profiling flag changes.
   */
  public static void flushLiveDBConnectionsMeta() {
    synchronized (LIVE_DB_CONNECTIONS) {
      LIVE_DB_CONNECTIONS.clear();
    }
  }
}
