/*
 * Servlet filter that times each request through the rest of the chain and then, if DB profiling
 * is enabled, summarises the database work done on the current thread. It counts SQL and Redis
 * calls from the instrumented request and prints the transactions that LogsProfilingLogger
 * recorded through ProfilerThreadLocal. It then logs one summary record with duration and call
 * counts attached as custom log fields. The profiling flag is static and shared, set from a byte
 * value through setDBProfilingUpdateEnable.
 */
package com.zoho.logs.fw.profiler.database;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet DB Profiling Filter - Capture DB Queries Executed in Servlet's Thread
 * 
 */
public class LogsProfilingFilter implements Filter {

  private static final Logger LOGGER = Logger.getLogger(LogsProfilingFilter.class.getName());

  private static boolean captureDBQueries = false;

  /**
   * Every change of the flag also empties LogsProfilingLogger's connection map, so connection
   * entries gathered under the earlier setting are dropped.
   */
  public static void setDBProfilingUpdateEnable(byte[] value) {
    captureDBQueries = ByteUtil.byteArrayToBoolean(value);
    LogsProfilingLogger.flushLiveDBConnectionsMeta();
    LOGGER.log(Level.INFO, "captureDBQueries flag has been set to {0}", captureDBQueries);
  }

  public static boolean isProflingEnabled() {
    return captureDBQueries;
  }

  public void init(FilterConfig filterConfig) throws ServletException {
    LOGGER.log(Level.FINE, "LogsDBProfilingFilter initiated");
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException {
    long startTime = DateUtil.getCurrentTimeMillis();

    // The timing covers all downstream filters and the servlet; if the chain throws, the exception
    // propagates and none of the profiling below runs.
    fc.doFilter(req, res); //Request Proceed with further Filters and final servlet

    long durationInMillis = (DateUtil.getCurrentTimeMillis() - startTime);

    // The flag is read after the chain completes, so a toggle during the request decides whether
    // this request is reported.
    if (!isProflingEnabled()) {
      LOGGER.log(Level.FINE, "DB Queries Capturing disabled");
      return;
    }

    try {
      LOGGER.log(Level.FINE, "Capturing DB Queries for analysis...");

      Request miReq = InstrumentManager.getCurrentRequest();
      int sqlCalls = 0, redisCalls = 0;

      ProfilerThreadLocal.getDBTransactions();

      // Only SQLCall and RedisCall instances are counted; other remote calls are ignored.
      if (miReq != null) {
        Iterator<Call> calls = miReq.getRemoteCalls();
        Call c;
        while (calls.hasNext()) {
          c = calls.next();

          if (c instanceof SQLCall) {
            sqlCalls++;
          } else if (c instanceof RedisCall) {
            redisCalls++;
          }
        }
      }

      // Per-transaction records are logged before the request summary.
      ProfilerThreadLocal.printStats();

      try {
        Map<String, Object> customFields = new HashMap<>();
        customFields.put("_c_duration", durationInMillis);
        customFields.put("_c_executed_db_queries", sqlCalls);
        // With no instrumented request, miReq is null, this dereference throws, and the inner
        // catch logs a warning in place of the summary.
        customFields.put("_c_blocked_calls", miReq.getBlockedCount());
        customFields.put("_c_waited_calls", miReq.getWaitedCount());
        LogClientThreadLocal.setCustomFields(customFields);

        LOGGER.log(Level.INFO, "From MI -> Request : {0} SQL Calls : {1} Redis Calls : {2}  Blocked Calls : {3}({4} duration) Waited Calls : {5}({6} duration) Execution Time : {7}",
                new Object[]{miReq.getURL(), sqlCalls, redisCalls, miReq.getBlockedCount(), miReq.getBlockedTime(), miReq.getWaitedCount(), miReq.getWaitedTime(), DateUtil.getMillisInReadableFormat(durationInMillis)});
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "MI Request is NULL...");
      } finally {
        // Custom fields are thread-local, so they are removed to keep them off later records
        // logged on this thread.
        LogClientThreadLocal.clearCustomFields();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception in capturing DB Queries ", e);
    } finally {
      // Drops the thread's recorded transactions so the next request handled on this thread starts
      // empty.
      ProfilerThreadLocal.clear();
    }
  }

  public void destroy() {
  }
}
