// Stand-in for the task scheduler's job, which no registry serves.
package com.zoho.scheduler;

public interface ScheduleJob {

	long getJobID();

	String getClassName();

	long getTimeOfExecution();

	long getStartTime();

	String getQueueName();

	int getTransactionTimeout();

	String getUserID();
}
