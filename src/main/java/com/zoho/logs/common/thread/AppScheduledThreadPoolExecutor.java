package com.zoho.logs.common.thread;

import com.zoho.logs.common.util.LogScheduledThreadPoolExecutor;

import java.util.concurrent.ThreadFactory;

/**
 * The name under which the agent creates {@link LogScheduledThreadPoolExecutor}: a scheduled pool
 * listed in {@link AppThreadPoolStats} under its pool name.
 */
public class AppScheduledThreadPoolExecutor extends LogScheduledThreadPoolExecutor {
	public AppScheduledThreadPoolExecutor(String poolName, int corePoolSize, ThreadFactory threadFactory) {
		super(poolName, corePoolSize, threadFactory);
	}
}
