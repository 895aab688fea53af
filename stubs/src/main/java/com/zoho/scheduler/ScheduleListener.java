// Stand-in for the task scheduler's job listener, which no registry serves.
package com.zoho.scheduler;

public interface ScheduleListener {

	void start(ScheduleJob job);

	void complete(ScheduleJob job);
}
