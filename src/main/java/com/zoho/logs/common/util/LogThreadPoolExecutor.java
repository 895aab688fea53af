package com.zoho.logs.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is a customized thread executor built upon the native ThreadPoolExecutor.<br />
 * <br />
 * (a) It can block the submitting thread until there is space in the queue instead of rejecting the task.<br />
 * <br />
 * (b) It can keep a list of the tasks currently being executed in the pool.<br />
 * <br />
 * Both (a) and (b) are useful for instrumentation too.<br />
 */
public class LogThreadPoolExecutor extends ThreadPoolExecutor {
	
	/**
	 * ThreadPoolExecutor.execute queues tasks through offer(), so a blocking offer makes the
	 * submitter wait instead of being rejected. The side effect is that the pool never grows past
	 * its core size, because it adds extra threads only when offer returns false.
	 */
	private static class OfferBlockedArrayBlockingQueue<E> extends ArrayBlockingQueue<E>{

		public OfferBlockedArrayBlockingQueue(int capacity) {
			super(capacity);
		}
		
		@Override
		public boolean offer(E e) {
			try {
				put(e);	// to get blocked until there is space in the queue
				return true;
			} catch (InterruptedException e1) {
			    Thread.currentThread().interrupt();
			}
			return false;
		}
	}
	
	/**
	 * Synchronized because beforeExecute and afterExecute run concurrently on the worker threads.
	 */
	private List<Runnable> currentTasks = Collections.synchronizedList(new ArrayList<>());
	private boolean maintainTaskList;
	private boolean blockOnRejection;
	private String poolName;
	
	/**
	 * 
	 * @param corePoolSize minimal threadCount to be maintained
	 * @param maximumPoolSize max thread count that can be handled by the pool
	 * @param queueSize Max slots per pool
	 * @param poolName names should be appropriate and should bind to the type of tasks? (eg: Adding/Updating in DB)
	 * @param maintainTaskList for instrumentation
	 * @param blockOnRejection if true, adding a task blocks until there is space in the Q instead of rejecting it. This should be set to false if the thread being used is sending tasks to the pool and itself. Otherwise we risk a deadlock.<br />
	 * <strong>Also </strong>need to ensure that the tasks added will execute.
	 * @param preStartCoreThreads if true, start all core threads in the pool
	 */
	public LogThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection, boolean preStartCoreThreads) {
		// Threads above the core size are dropped after 10 seconds idle. ArrayBlockingQueue
		// rejects a queueSize below 1 with IllegalArgumentException.
		super(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, blockOnRejection?new OfferBlockedArrayBlockingQueue<>(queueSize):new ArrayBlockingQueue<>(queueSize), CommonUtil.getThreadPoolFactory(poolName));
		if (preStartCoreThreads) {
		  super.prestartAllCoreThreads();
		}
		this.poolName = poolName;
		this.maintainTaskList = maintainTaskList;
		this.blockOnRejection = blockOnRejection;
		// Registers the pool under poolName. A later pool with the same name replaces this entry
		// in the stats.
		collectMetrics(poolName, this);
	}
	
	public LogThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection) {
	  this(corePoolSize, maximumPoolSize, queueSize, poolName, maintainTaskList, blockOnRejection, false);
	}
	
	public LogThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean preStartCoreThreads) {
	  this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, preStartCoreThreads);
	}
	
	public LogThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName) {
      this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, false);
    }
	
	private static void collectMetrics(String poolName, LogThreadPoolExecutor logThreadPoolExecutor) {
	    LogThreadPoolStats.addExecutor(poolName, logThreadPoolExecutor);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if (maintainTaskList) {
			// This holds the Runnable the worker actually runs. For submit() calls that is the
			// FutureTask wrapper, not the caller's object.
			currentTasks.add(r);
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (maintainTaskList) {
			// Removes the first element equal to r.
			currentTasks.remove(r);
		}
	}
	
	public List<Runnable> getTasks(){
		// A read-only snapshot taken under the list's lock; it does not change as tasks start and finish.
		return Collections.unmodifiableList(new ArrayList<>(this.currentTasks));
	}

	public boolean isTaskListMaintained() {
		return this.maintainTaskList;
	}

	public boolean isBlockOnRejection() {
		return this.blockOnRejection;
	}
	
	public String getPoolName(){
		return this.poolName;
	}
	public boolean isQueueFull(){
		// With a blocking queue, true means the next submit would wait.
		return getQueue().remainingCapacity() <= 0;
	}
}
