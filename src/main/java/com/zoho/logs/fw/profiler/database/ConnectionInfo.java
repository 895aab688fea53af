/*
 * Holds the profiling state for one database connection, keyed by its connection id. Both update
 * methods refresh lastAccessTime, and isActiveConnection and toString read it.
 */
package com.zoho.logs.fw.profiler.database;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;

/**
 * ConnectionInfo
 */
public class ConnectionInfo {
    /**
     * Id assigned by the driver, as passed from LogsProfilingLogger; it begins the toString
     * output.
     */
    private long connectionID;
    private long startTime;
    private long lastTransaction;
    private long recentQueryExecutionTime;
    private String recent_transaction_query;

    /**
     * Set at construction and on every update; it drives isActiveConnection and is the time
     * printed after "Last Transaction".
     */
    private long lastAccessTime;

    public ConnectionInfo(long connectionID) {
        this.connectionID = connectionID;
        this.startTime = this.lastAccessTime = DateUtil.getCurrentTimeMillis();
    }

    public void setCurrentTransactionQuery(String recent_transaction_query, long recentQueryExecutionTime) {
        this.recentQueryExecutionTime = recentQueryExecutionTime;
        this.recent_transaction_query = recent_transaction_query;
        this.lastAccessTime = DateUtil.getCurrentTimeMillis();
    }

    public void updateLastExecutedTransaction(long lastTransaction) {
        this.lastTransaction = lastTransaction;
        this.lastAccessTime = DateUtil.getCurrentTimeMillis();
    }

    // active if accessed within the last 2 seconds
    public boolean isActiveConnection() {
        // The comparison is strict: last access at 10000 ms is active at 11999 ms and inactive
        // from 12000 ms.
        return lastAccessTime + 2000L > DateUtil.getCurrentTimeMillis();
    }

    @Override
    public String toString() {
        // Prints the start time with its age, the last transaction id with the last access time,
        // and the recent query duration, all made readable by DateUtil.
        return this.connectionID + " Started @" + DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(startTime) + " (" + DateUtil.getMillisInReadableFormat(DateUtil.getCurrentTimeMillis() - startTime) + ") Last Transaction :"
                + this.lastTransaction + " @ " + DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(lastAccessTime) + " Last query executed in " + DateUtil.getMillisInReadableFormat(recentQueryExecutionTime);
    }
}
