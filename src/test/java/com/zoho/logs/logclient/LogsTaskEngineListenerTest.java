/*
 * Starts a separate host JVM through HostAgent. In it, a fixed ScheduleJob is reported to
 * LogsTaskEngineListener, start then complete, and the host waits until the record reaches the
 * local log service. The test then checks the fields of the received record.
 */
package com.zoho.logs.logclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.scheduler.ScheduleJob;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scheduler that tells LogsTaskEngineListener of each job it runs.
 */
class LogsTaskEngineListenerTest {

	@TempDir
	Path dir;

	public static class Scheduler {
		public static void main(String[] args) throws Exception {
			long now = System.currentTimeMillis();
			ScheduleJob job = new ScheduleJob() {
				public long getJobID() { return 41; }
				public String getClassName() { return "shop.NightlyReport"; }
				// The execution time is 300 ms before the start time, which is why the record must
				// show execution_delay 300.
				public long getTimeOfExecution() { return now - 300; }
				public long getStartTime() { return now; }
				public String getQueueName() { return "te-1"; }
				public int getTransactionTimeout() { return 60; }
				public String getUserID() { return "admin"; }
			};
			LogsTaskEngineListener listener = new LogsTaskEngineListener();
			// The listener is called in the order a scheduler would use, start then complete,
			// before the host waits for queue name te-1 to arrive.
			listener.start(job);
			listener.complete(job);
			HostAgent.awaitReceived("te-1");
		}
	}

	@Test
	void completedJobReachesTheLogService() throws Exception {
		try (HostAgent host = new HostAgent(dir, "teschedule")) {
			host.loggingProperties();
			host.run(Scheduler.class);
			// The record is located by its queue name; the request id is checked only for its
			// leading "0".
			String record = host.record("\"queuename\":\"te-1\"");
			for (String field : new String[] { "\"logtype\":\"teschedule\"", "\"jobid\":41", "\"class_name\":\"shop.NightlyReport\"",
					"\"execution_delay\":300", "\"timetaken\":", "\"te_req_id\":\"0", "\"sas_login_name\":\"admin\"" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
		}
	}
}
