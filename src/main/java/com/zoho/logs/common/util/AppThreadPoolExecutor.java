package com.zoho.logs.common.util;

import com.zoho.logs.common.thread.AppThreadPoolStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Application specific threadpool executor
 *
 */
public class AppThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Tasks currently being executed, kept only when maintainTaskList is set
	 */
	private List<Runnable> currentTasks = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Set to true to keep the list of currently executing tasks
	 */
	private boolean maintainTaskList = false;

	/**
	 * Set to true blocks the puts to this executor when the queue is full
	 */
	private boolean blockOnRejection;

	/**
	 * Pool name
	 */
	private String poolName;

	/**
	 * ArrayBlockingQueue that blocks on offer after exceeding capacity
	 * @param <E> Elements to be added to the queue
	 */
	private static class OfferBlockedArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {

		/**
		 * Constructor
		 * @param capacity capacity of the queue
		 */
		public OfferBlockedArrayBlockingQueue(int capacity) {
			super(capacity);
		}

		/**
		 * ThreadPoolExecutor submits through offer; blocking here makes execute wait for queue
		 * space instead of rejecting. Because offer then fails only on interrupt, the pool does
		 * not grow past corePoolSize.
		 */
		@Override
		public boolean offer(E e) {
			try {
				put(e);
				return true;
			} catch(InterruptedException ie) {
				// Restores the interrupt flag; returning false sends the executor on to add a
				// thread or reject.
				Thread.currentThread().interrupt();
				return false;
			}
		}

	}
	/**
	 * Constructor
	 *
	 * @param corePoolSize minimum pool size
	 * @param maximumPoolSize max pool size
	 * @param queueSize size of queue to keep tasks that did not start yet
	 * @param poolName name of thread pool
	 * @param maintainTaskList set to true to maintain list of tasks
	 * @param blockOnRejection block on rejection
	 * @param preStartCoreThreads if this is true, all core threads are started up front
	 */
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection, boolean preStartCoreThreads) {
		// Threads above the core size exit after 10 idle seconds. The queue is bounded by
		// queueSize, and a queueSize below 1 makes ArrayBlockingQueue throw
		// IllegalArgumentException.
		super(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, blockOnRejection ? new OfferBlockedArrayBlockingQueue<Runnable>(queueSize): new ArrayBlockingQueue<Runnable>(queueSize), CommonUtil.getThreadPoolFactory(poolName)); // No I18N
		if(preStartCoreThreads) {
			// Starts every core thread now instead of on the first submissions.
			super.prestartAllCoreThreads();
		}
		this.poolName = poolName;
		this.maintainTaskList = maintainTaskList;
		this.blockOnRejection = blockOnRejection;
		// Registers under poolName; a later pool with the same name replaces this one in the
		// stats.
		collectMetrics(poolName, this);
	}

	/**
	 * Constructor
	 *
	 * @param corePoolSize minimum pool size
	 * @param maximumPoolSize max pool size
	 * @param queueSize size of queue to keep tasks that did not start yet
	 * @param poolName name of thread pool
	 * @param maintainTaskList set to true to maintain list of tasks
	 * @param blockOnRejection block on rejection
	 */
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection) {
		this(corePoolSize, maximumPoolSize, queueSize, poolName, maintainTaskList, blockOnRejection, false);
	}

	/**
	 * Constructor
	 *
	 * @param corePoolSize minimum pool size
	 * @param maximumPoolSize max pool size
     * @param queueSize size of queue to keep tasks that did not start yet
	 * @param poolName name of thread pool
	 * @param preStartCoreThreads if this is true, all core threads are started up front
	 */
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean preStartCoreThreads) {
		this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, preStartCoreThreads);
	}

	/**
	 * Constructor
	 *
	 * @param corePoolSize minimum pool size
	 * @param maximumPoolSize max pool size
     * @param queueSize size of queue to keep tasks that did not start yet
	 * @param poolName name of thread pool
	 */
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName) {
		this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, false);
	}

	/**
	 * Collect metrics for current executor
	 * @param poolName name of thread pool
	 * @param appThreadPoolExecutor collect metrics for current executor
	 */
	private static void collectMetrics(String poolName, AppThreadPoolExecutor appThreadPoolExecutor) {
		AppThreadPoolStats.addExecutor(poolName, appThreadPoolExecutor);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if(maintainTaskList) {
			// Added just before the task runs and removed in afterExecute, so the list holds only
			// running tasks.
			currentTasks.add(r);
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if(maintainTaskList) {
			// remove uses equals and drops one entry, so a Runnable running on two threads stays
			// listed until both finish.
			currentTasks.remove(r);
		}
	}

	/**
	 * Fetches current executing tasks
	 *
	 * @return list of currently executing tasks, if maintainTaskList was set
	 */
	public List<Runnable> getTasks() {
		// A read-only snapshot taken under the list's lock; it stays empty when maintainTaskList is false.
		return Collections.unmodifiableList(new ArrayList<>(currentTasks));
	}

	/**
	 * Returns whether this pool maintains task list
	 * @return whether this pool maintains task list
	 */
	public boolean isTaskListMaintained() {
	    return maintainTaskList;
	}

	/**
	 * Returns the block on rejection flag
	 * @return whether to block on rejection
	 */
	public boolean isBlockOnRejection() {
	    return blockOnRejection;
	}

	/**
	 * Returns the pool name
	 * @return pool name
	 */
	public String getPoolName() {
		return this.poolName;
	}

	/**
	 * Returns whether the queue is full
	 * @return whether the queue is full
	 */
	public boolean isQueueFull() {
		// At zero the next offer either blocks, when blockOnRejection is set, or needs a new
		// thread or a rejection.
		return this.getQueue().remainingCapacity() <= 0;
	}
}
