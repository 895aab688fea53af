/*
 * ScheduledThreadPoolExecutor that registers itself with AppThreadPoolStats under poolName while
 * it is being built, so no separate registration call is needed.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.thread.AppThreadPoolStats;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class LogScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
	public LogScheduledThreadPoolExecutor(String poolName, int corePoolSize,ThreadFactory threadFactory) {
		super(corePoolSize,threadFactory);
		AppThreadPoolStats.addExecutor(poolName, this);
	}	
}
