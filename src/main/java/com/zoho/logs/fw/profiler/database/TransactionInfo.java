package com.zoho.logs.fw.profiler.database;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the timing of one transaction on a connection and of its queries. Only one query is held
 * at a time, so a new startQuery replaces the previous query's text and execution time.
 */
public class TransactionInfo {
	private  long transactionID;
	private long connectionID;
	private long startTime;
	private long endTime;
	private long durationInMillis;
	private String completionMsg = "";

	private String query;
	private long queryExecutionTime;
	private boolean queryStarted = false;
	private int queryCount;
	private long currentQueryTime;
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransactionInfo.class.getName());
	
	/**
	 * Instantiates the Transaction Info
	 * @param transactionID
	 * @param connectionID
	 */
	public TransactionInfo(int transactionID, long connectionID) {
		// The id arrives as an int and is stored as a long, so getTransactionID always fits in int
		// range.
		this.transactionID = transactionID;
		this.connectionID = connectionID;
		this.startTime = DateUtil.getCurrentTimeMillis();
		LOGGER.log(Level.FINE, "TransactionInfo object({0}) created for connection :{1}", new Object[] {transactionID, connectionID});

	}
	
	/**
	 * To indicate that Query execution is started  
	 * @param query
	 * @param queryExecutionTime
	 */
	public void startQuery(String query, long queryExecutionTime) {
		// The count goes up on every start, even when the previous query was never ended.
		this.queryCount++;
		this.query = query;
		this.queryExecutionTime = queryExecutionTime;
		this.queryStarted = true;
	}
	
	/**
	 * To indicate that Query execution has completed
	 * @param queryResponseTime
	 */
	public void endQuery(long queryResponseTime) {
		// An endQuery with no matching startQuery, or a second endQuery, does nothing. The fields
		// and the log line are emitted once per started query.
		if(!queryStarted) {
			return;
		}
		// For example, an execution time of 40 and a response time of 15 give 55.
		currentQueryTime = queryExecutionTime + queryResponseTime;
		
		Map<String, Object> customFields = new HashMap<String, Object>();
		customFields.put("_c_duration", currentQueryTime);
		customFields.put("_c_connection_id", connectionID);
		customFields.put("_c_transaction_id", transactionID);
		customFields.put("_c_execution_time", queryExecutionTime);
		customFields.put("_c_response_time", queryResponseTime);
		customFields.put("_c_active_connection", ProfilingUtil.getActiveConnection());
		// The fields are set on the thread before the log call so that the INFO record below
		// carries them.
		LogClientThreadLocal.setCustomFields(customFields);
		LOGGER.log(Level.INFO, "{0}) {1},  {2}", new Object[] {queryCount, query,ProfilingUtil.getCPStats()});		
		// Reset so that a repeated endQuery is ignored.
		queryStarted = false;
	}

	/**
	 * Returns the duration of the recently executed query
	 * @return
	 */
	public long getRecentQueryExecutionTime() {
		// Stays 0 until the first endQuery, then holds the last ended query's total.
		return currentQueryTime;
	}
	
	/**
	 *  To indicate that Transaction is completed
	 * @param completionMsg
	 */
	public void markTransactionComplete(String completionMsg) {
		this.completionMsg = completionMsg;
		this.endTime = DateUtil.getCurrentTimeMillis();
		// Duration is 0 until this runs. Calling it again measures from the same start time.
		this.durationInMillis = endTime - startTime;
		LOGGER.log(Level.FINE, "Transaction {0} ended for {1} Queries Executed {2}", new Object[] { transactionID, connectionID, queryCount });
	}
	
	/**
	 * Returns the query Count
	 * @return
	 */
	public int getQueryCount() {
		return queryCount;
	}
	
	/**
	 * Returns the Transaction Duration
	 * @return
	 */
	public long getDuration() {
		return this.durationInMillis;
	}

	/**
	 * Returns the ConnectionID of the Transaction
	 * @return
	 */
	public long getConnectionID() {
		return connectionID;
	}

	/**
	 * Returns the unique Transaction ID 
	 * @return
	 */
	public long getTransactionID() {
		return transactionID;
	}

	/**
	 * Returns the string representation of this Transaction
	 */
	public String toString() {
		// Before markTransactionComplete, endTime and the duration are still 0.
		return queryCount + " Queries Executed for Transaction " + transactionID + " in "
				+ DateUtil.getMillisInReadableFormat(durationInMillis) + " ("
				+ DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(startTime) + " to "
				+ DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(endTime) + ")"
				+ completionMsg;
	}
	

}
