/*
 * Uploads are guarded by a per-registry retrying flag, and all retry jobs run on one shared pool
 * of daemon threads. swapAndRetry moves a failed writer's chain to a secondary, and addNewRetryJob
 * starts one fixed-delay RetryJob for the registry's primary writer. Each run of that job tries to
 * reopen the primary. On success it swaps the chain back while holding the registry's lock, then
 * stops. After the configured number of failures it stops and closes the writer and its
 * LogManager. Stopping clears the flag, so a later addNewRetryJob can schedule a new job.
 */
package com.zoho.logs.manager.retry;

import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterHandlerUtil;
import com.zoho.logs.manager.LogWriterProcessor;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * After a writer fails: moves its chain to the next secondary writer, and reopens the primary
 * writer every retry interval of its settings; once it opens, the chain goes back to it. When the
 * retries are used up, the chain and its LogManager are closed.
 */
public class RetryController {

	private static final Logger LOGGER = Logger.getLogger(RetryController.class.getName());
	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
	private static ScheduledThreadPoolExecutor retryPool;

	/**
	 * Each call builds a new pool and replaces the reference. Jobs already scheduled stay on the
	 * pool they were given to.
	 */
	public static synchronized void init(int corePoolSize, int maxPoolSize) {
		retryPool = new ScheduledThreadPoolExecutor(corePoolSize, runnable -> {
			// The counter is shared by every pool, so names keep rising across calls to init
			// (RetryController-1, -2, …). Daemon threads do not keep the JVM alive.
			Thread thread = new Thread(runnable, "RetryController-" + THREAD_COUNT.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		// Math.max keeps the maximum from falling below the core size, which setMaximumPoolSize
		// would reject with IllegalArgumentException.
		retryPool.setMaximumPoolSize(Math.max(corePoolSize, maxPoolSize));
	}

	public static void swapAndRetry(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry logWriterRegistry) throws Exception {
		// The swap happens only when the util reports a configured secondary and its check on the
		// retry count passes. Otherwise this call does nothing.
		if (LogWriterHandlerUtil.isSecondaryConfiguredAndCheckNumberOfTimesRetryCalled(logWriter, logWriterRegistry)) {
			LogWriterHandlerUtil.swapLogWriters(writerHandler, logWriter, logWriterRegistry);
		}
	}

	/**
	 * Starts reopening the registry's primary writer, unless that is going on already.
	 */
	public static synchronized void addNewRetryJob(LogWriterRegistry logWriterRegistry) {
		// The flag is read and set inside this synchronized method, so two concurrent callers
		// cannot both schedule a job for one registry.
		if (logWriterRegistry.isPrimaryWriterRetrying()) {
			return;
		}
		// If init was never called, a default pool of one thread is created on first use.
		if (retryPool == null) {
			init(1, 1);
		}
		logWriterRegistry.setPrimaryWriterRetrying(true);
		RetryJob job = new RetryJob(logWriterRegistry);
		// The interval is both the first delay and the gap between the end of one attempt and the
		// start of the next. With 5000 ms, the first attempt comes 5 s after scheduling and each
		// later one 5 s after the previous finishes.
		long interval = logWriterRegistry.getPrimaryWriter().getWriterConf().getRetryIntervalInMillis();
		job.future = retryPool.scheduleWithFixedDelay(job, interval, interval, TimeUnit.MILLISECONDS);
		LOGGER.log(Level.INFO, "Retry job added for {0}", logWriterRegistry.getPrimaryWriter().getUniqueKey());
	}

	private static class RetryJob implements Runnable {
		private final LogWriterRegistry registry;
		/**
		 * This field is written by the scheduling thread after the job is submitted and read by a
		 * pool thread in stop, hence volatile.
		 */
		private volatile ScheduledFuture<?> future;
		/**
		 * Only the job's own pool thread touches this count. Fixed-delay runs of one job never
		 * overlap.
		 */
		private int attempts;

		RetryJob(LogWriterRegistry registry) {
			this.registry = registry;
		}

		@Override
		public void run() {
			LogWriter primary = registry.getPrimaryWriter();
			// A closed registry ends the job without another attempt to open.
			if (registry.isClosed()) {
				stop();
				return;
			}
			try {
				LogWriterHandlerUtil.openAndWriteHeader(primary);
				// The swap runs while holding the registry's monitor, which excludes any other
				// code that synchronizes on the same registry.
				synchronized (registry) {
					LogWriterHandlerUtil.swapFailedLogWritersForRetry(primary.getLogManager().getLogWriterHandler(), primary, registry);
				}
				LOGGER.log(Level.INFO, "Primary writer {0} reopened", primary.getUniqueKey());
				stop();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Retry {0} of {1} failed: {2}", new Object[]{attempts + 1, primary.getUniqueKey(), e.toString()});
				// The count is compared after incrementing. With a retry count of 3, failures 1
				// and 2 keep the job going and the third stops it. A count of 0 or 1 stops it
				// after the first failure.
				if (++attempts >= primary.getWriterConf().getRetryCount()) {
					stop();
					LogWriterProcessor.closeWriterAndLogManager(registry, primary, null);
				}
			}
		}

		private void stop() {
			// cancel(false) does not interrupt the current run, which is the caller itself; it
			// only prevents later runs. Clearing the flag lets addNewRetryJob schedule again.
			future.cancel(false);
			registry.setPrimaryWriterRetrying(false);
		}
	}
}
