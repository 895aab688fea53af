/*
 * Keeps the TransactionInfo objects that LogsProfilingLogger begins on a thread during the current
 * request, in a per-thread RequestInfo. LogsProfilingFilter calls printStats after the request and
 * then clear, so each request reports only its own transactions.
 */
package com.zoho.logs.fw.profiler.database;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds all request related profiling specific informations and meta & provides methods for access & iterate & manage those
 * Provides methods to print needed(filtered) informations
 * 
 */
public class ProfilerThreadLocal {

  private static final Logger LOGGER = Logger.getLogger(ProfilerThreadLocal.class.getName());
  private static final ThreadLocal<RequestInfo> PROFILER_THREADLOCAL = new ThreadLocal<>();

  /**
   * Creates and stores a RequestInfo on first access, so this never returns null.
   */
  public static RequestInfo getRequestInfo() {
    RequestInfo requestInfo = PROFILER_THREADLOCAL.get();
    if (requestInfo == null) {
      requestInfo = new RequestInfo();
      PROFILER_THREADLOCAL.set(requestInfo);
    }

    return requestInfo;
  }

  public static List getDBTransactions() {
    return getRequestInfo().getDBTransactions();
  }

  public static void addDBTransaction(TransactionInfo transactionInfo) {
    getRequestInfo().addDBTransaction(transactionInfo);
  }

  /**
   * Sets null instead of removing; the next access creates a fresh RequestInfo.
   */
  public static void clear() {
    PROFILER_THREADLOCAL.set(null);
  }

  /**
   * Logs one INFO record per transaction with its fields attached, then the total query count;
   * transactions with 3 and 4 queries print a total of 7. Nothing is logged for a thread with no
   * transactions.
   */
  public static void printStats() {
    try {
      if (!LogsProfilingFilter.isProflingEnabled()) {
        LOGGER.log(Level.FINE, "Profiling disabled. No stats to print...");
        return;
      }
      // One map is reused; each pass overwrites the same five keys before setting it as the
      // thread's fields.
      Map<String, Object> customFields = new HashMap<>();
      int totalExecutedQueries = 0;
      List<TransactionInfo> transactions = getDBTransactions();

      if (transactions != null && transactions.size() > 0) {
        LOGGER.log(Level.FINE, "Profiler Transaction Size : {0}", transactions.size());
        for (TransactionInfo dbTransaction : transactions) {
          totalExecutedQueries = totalExecutedQueries + dbTransaction.getQueryCount();

          customFields.put("_c_duration", dbTransaction.getDuration());
          customFields.put("_c_connection_id", dbTransaction.getConnectionID());
          customFields.put("_c_transaction_id", dbTransaction.getTransactionID());
          customFields.put("_c_executed_db_queries", dbTransaction.getQueryCount());

          customFields.put("_c_active_connection", ProfilingUtil.getActiveConnection());
          LogClientThreadLocal.setCustomFields(customFields);
          try {
            LOGGER.log(Level.INFO, "{0}", dbTransaction.toString());
          } finally {
            LogClientThreadLocal.clearCustomFields();
          }
        }
        if (totalExecutedQueries > 0) {
          LOGGER.log(Level.INFO, "Total DB Queries Executed in this thread : {0}", totalExecutedQueries);
        }
      }
    } catch (Exception e) {
      // Failures are only logged, so printing stats never throws into the filter.
      LOGGER.log(Level.SEVERE, "Excetpion in prints Profiling Stats ", e);
    }
  }

  static class RequestInfo {

    /**
     * Stays null until the first transaction is added, which printStats checks for.
     */
    private List<TransactionInfo> dbTransactions = null;

    public void addDBTransaction(TransactionInfo transactionInfo) {
      if (dbTransactions == null) {
        dbTransactions = new ArrayList<>();
      }
      dbTransactions.add(transactionInfo);
    }

    public List getDBTransactions() {
      return dbTransactions;
    }
  }
}
