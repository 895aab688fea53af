/*
 * Checks the JDBC profiling hook. A connection opened with profileSQL and SQLProfilingLogger as
 * its logger records the queries of one committed transaction in ProfilerThreadLocal.
 * ProfilingUtil converts a nanosecond event duration to milliseconds.
 */
package com.zoho.logs.fw.profiler.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mysql.jdbc.profiler.ProfilerEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Needs the MariaDB server that .ci/run starts on 127.0.0.1 with database and user logs_test.
 */
class SQLProfilingLoggerTest {

	@Test
	void queriesOfATransactionAreRecordedForTheThread() throws Exception {
		// Profiling updates are switched on through a one-byte flag, and the thread-local store is
		// emptied so that only this test's transaction is counted.
		LogsProfilingFilter.setDBProfilingUpdateEnable(new byte[] { 1 });
		ProfilerThreadLocal.clear();
		String url = "jdbc:mysql://127.0.0.1:3306/logs_test?useSSL=false&profileSQL=true&logger=" + SQLProfilingLogger.class.getName();
		try (Connection connection = DriverManager.getConnection(url, "logs_test", "logs_test")) {
			// With autocommit off, both queries belong to one transaction that ends at the commit.
			connection.setAutoCommit(false);
			try (Statement statement = connection.createStatement()) {
				statement.executeQuery("SELECT 1").close();
				statement.executeQuery("SELECT 2").close();
			}
			connection.commit();
		}
		List<?> transactions = ProfilerThreadLocal.getDBTransactions();
		assertEquals(1, transactions.size());
		TransactionInfo transaction = (TransactionInfo) transactions.get(0);
		assertEquals(2, transaction.getQueryCount());
		ProfilerThreadLocal.clear();
	}

	@Test
	void aDurationInNanosecondsIsGivenInMilliseconds() {
		// A duration of 5000000 with unit "ns" gives 5000000 / 1000000 = 5 ms.
		ProfilerEvent query = new ProfilerEvent(ProfilerEvent.TYPE_QUERY, "127.0.0.1", "logs_test", 1, 1, 1, 5000000, "ns", null, "SELECT 1");
		assertEquals(5, ProfilingUtil.getDurationInMillis(query));
	}
}
