/*
 * Runs a writer thread that repeatedly drains the log managers held by its LogManagerWriter.
 * Callers register log managers first, then start the thread. register reuses a live log manager
 * with the same unique key, otherwise it creates one and attaches the executor's MessageNotifier.
 * run waits for the global executor flag, then loops through preRun, a write of the MMAP-queue log
 * manager and of each entry from getLBQueueLogManagerMap, and postRun, sleeping one second after
 * every twenty idle passes. A failing log manager is handed to the writer's handleClose. When
 * isExitNeeded is set, the failure also ends the thread and removes it from its delegator.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.thread.LogsUncaughtExceptionHandler;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.stats.WriterExecutorStats;
import com.zoho.logs.manager.util.MMThreadLocal;
import com.zoho.logs.manager.util.MessageNotifier;

import java.io.FileNotFoundException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManagerWriterExecutor extends Thread{

	private static final Logger LOGGER =  Logger.getLogger(LogManagerWriterExecutor.class.getName());
	private String executorName;
	/**
	 * One notifier per executor: it is shared with every log manager this executor creates, and
	 * run sleeps on it when idle.
	 */
	private MessageNotifier messageNotifier;
	private LogManagerWriter writer;
	private LogManagerWriterDelegator writerDelegator;
	private WriterExecutorStats executorStats;
	/**
	 * Only isExecutorRunning starts as true; isExitNeeded defaults to false until the constructor
	 * sets it. Both are volatile, so a change made from another thread is seen by run.
	 */
	private volatile boolean isExitNeeded,isExecutorRunning = true;
	
	public LogManagerWriterExecutor(String executorName,LogManagerWriter writer,boolean isExitNeeded, LogManagerWriterDelegator writerDelegator) {
		this.executorName = executorName;
		this.messageNotifier = new MessageNotifier();
		this.executorStats = new WriterExecutorStats();
		this.writer = writer;
		this.isExitNeeded = isExitNeeded;
		this.writerDelegator = writerDelegator;
		this.setUncaughtExceptionHandler(new LogsUncaughtExceptionHandler());
		LOGGER.log(Level.INFO, "Writer Executor inited with {0}", executorName);
	}

	public WriterExecutorStats getWriterExecutorStats() {
		return this.executorStats;
	}

	public String getExecutorName() {
		return executorName;
	}

	public Iterator<Map.Entry<String, LogManager>> getLogManagers() {
		return this.writer.getAllLogManagers();
	}
	
	/**
	 * The logConfName argument is ignored; the header conf's log type is passed to register as the
	 * conf name instead.
	 */
	public LogManager registerStateless(String logConfName,LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception {
		// When the mmap queue is used, stateless log managers share the thread's UDP queue
		if (LogManagerUtil.isMMapQueueNeeded()) {
			logManagerProperties.setQueue(MMThreadLocal.getUDPQueue());
		}
		return this.register(logHeaderConf.getLogType(),logHeaderConf, logManagerProperties);
	}
	
	/**
	 * Log managers are looked up by the header conf's unique key. A missing or stopped one is
	 * replaced by a new instance. A live one is reused in place: its properties and header conf
	 * are updated and its connection is marked open again.
	 */
	public LogManager register(String logConfName,LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties ) throws Exception {
		LOGGER.log(Level.INFO, "Registering the logmanager for key - {0}", logHeaderConf.getUniqueKey());
		LogManager logManager = this.writer.getLogManager(logHeaderConf.getUniqueKey());
		LOGGER.log(Level.INFO, "LogManager retrieved from executor:{0}",logManager);
		if(logManager == null || logManager.isLogManagerStopped()) {
		logManager = LogManager.getLogManager(logConfName, logManagerProperties, logHeaderConf);
		this.writer.registerLogManager(logManager);
		LOGGER.log(Level.INFO, "New logmanager instance created for key - {0}", logHeaderConf.getUniqueKey());
		logManager.setMessageNotifier(this.messageNotifier);
		} else {
			LOGGER.log(Level.INFO, "Existing logmanager instance provided for key - {0}", logHeaderConf.getUniqueKey());
			// The reader flag is captured before the properties are replaced, so the old setting
			// decides. The reader handler is initialised only when the previous properties did not
			// need a reader, while the read formatter is always re-initialised.
			boolean isReaderNeeded = logManager.getLogManagerProperties().isReaderNeeded();
			logManager.updateLogManagerProperties(logManagerProperties);
			logManager.setConnectionClosed(false);
			logManager.setLogHeaderConf(logHeaderConf);
			if(!isReaderNeeded) {
				logManager.initLMReaderHandler();
			}
			logManager.initLMReadFormater();
		}
		return logManager;
	}
	
	@Override
	public void run() {
		// Spins with no sleep until the global executor flag is set; only then does writing begin.
		while (!CommonUtil.isExecutorFlag()) {
			LOGGER.log(Level.FINEST, "Exeuctor Flag is false. Executor Thread Waiting..");
			continue;
		}

		LOGGER.log(Level.INFO, "Thread: Demaon {0} Priority {1} Name {2}", new Object[]{this.isDaemon(), this.getPriority(), this.getName()});
		
		int zeroCount = 0;
		// time starts at Long.MAX_VALUE, so on the first pass diff is the current time minus
		// Long.MAX_VALUE, a large negative number. That value is passed to
		// updateLoopExecutionTimeStats.
		long time = Long.MAX_VALUE;
		while (this.isExecutorRunning) {
			long prevTime = time;
			time = DateTimeUtil.getCurrentTimeMillis();
			long diff = time - prevTime;
			this.executorStats.updateLoopExecutionTimeStats(diff);
			try {
				this.writer.preRun();
				int writtenCount  = 0;
				writtenCount += processLogManager(this.writer.getMMAPQueueLogManager());
				writtenCount += processLogManagersLBQ(this.writer.getLBQueueLogManagerMap());
				// zeroCount is reset only when it reaches 20, not after a productive pass. As a
				// result, the one-second sleep comes after every 20 idle passes, whether or not
				// those passes were consecutive.
				if (writtenCount == 0) {
					this.executorStats.incrementSleepCount();
					if(++zeroCount >= 20) {
						zeroCount =0;
						messageNotifier.sleep(1, TimeUnit.SECONDS);
					}
				}
			} catch (ConcurrentModificationException cme) {
				// The continue skips postRun for this pass, and the next pass iterates over the
				// log managers from the start.
				LOGGER.log(Level.INFO, "Encountered ConcurrentModificationException, so starting over the iteration.");
				continue;
			} catch (FileNotFoundException e) {
				// Unlike the general case, a missing file never ends the thread, even when
				// isExitNeeded is set; execution falls through to postRun.
				LOGGER.log(Level.INFO, "File not found while run so skiping");
			} catch(Exception e) {
				LOGGER.log(Level.WARNING, "(Unharmful)Exception in WriterExecutor",e);
				// With isExitNeeded set, the executor removes itself from its delegator and
				// returns without calling postRun. Without it, the loop carries on.
				if(isExitNeeded) {
					LOGGER.log(Level.INFO, "Exiting from the outer while loop as isExitNeeded has been set to true");
					writerDelegator.removeWriterExecutor(this);
					return;
				}
			}
			this.writer.postRun();
		}
	}

	/**
	 * Adds up the written counts. An exception from processLogManager, which can happen only with
	 * isExitNeeded set, skips the remaining entries.
	 */
	private int processLogManagersLBQ(Map<String,LogManager> logManagersList) throws Exception {
		int writtenStatus = 0;
		for(Map.Entry<String,LogManager> entry : logManagersList.entrySet()) {
		LogManager logManager = entry.getValue();
		writtenStatus +=processLogManager(logManager);
		}
		return writtenStatus;
	}
	
	/**
	 * A null log manager (no MMAP-queue log manager is set) counts as nothing written. On failure,
	 * the log manager is closed through the writer. Without isExitNeeded, the error is swallowed
	 * and 0 is returned, so the other log managers in the pass still run.
	 */
	private int processLogManager(LogManager logManager) throws Exception {
		if(logManager == null) {
			return 0;
		}
		try {
			int writtenStatus = write(logManager);
			return writtenStatus;
		} catch (Exception ex) {
			if(ex instanceof LogException) {
			LOGGER.log(Level.WARNING,"LogException while writing data for {0} so removing from executor.", logManager.getLogHeaderConf().getUniqueKey());
			}
			else {
				LOGGER.log(Level.SEVERE, "Exception while writing data due to ", ex);
			}
			writer.handleClose(logManager);
			if(isExitNeeded) {
				LOGGER.log(Level.INFO, "Exiting from the inner while loop as isExitNeeded has been set to true");
				throw ex;
			}
		return 0;
	}
	}
	
	/**
	 * A LogException with the RESET_QUEUE_META code is absorbed: the writer reloads its queue meta
	 * and the pass counts as nothing written. Any other exception propagates to processLogManager.
	 */
	private int write(LogManager lm) throws Exception{
		try
		{
			LOGGER.log(Level.FINER,"Going to write for LM:{0} ",lm.getLogHeaderConf().getUniqueKey());
			return lm.write();
		}
		catch(LogException e)
		{
			if(e.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META))
			{
				LOGGER.log(Level.INFO, "Reset MMAP Queue Meta from file and start processing again.");
				this.writer.resetQueueMeta();
				return 0;
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Setting this to false ends run only after the current pass, because the loop checks the flag
	 * only at its top.
	 */
	public void setExecutorRunning(boolean isExecutorRunning) {
		this.isExecutorRunning = isExecutorRunning;
		
	}
	
	/**
	 * Stops the MMAP-queue log manager first, then each entry in the map. An exception from any
	 * one of them leaves the rest still running.
	 */
	public void stopRegisteredLogManager() throws Exception {
		if(this.writer.getMMAPQueueLogManager() != null) {
			this.writer.getMMAPQueueLogManager().stopLogManager();
		}
		Map<String,LogManager> logManagersList = this.writer.getLBQueueLogManagerMap();
		for(Map.Entry<String,LogManager> entry : logManagersList.entrySet()) {
		LogManager logManager = entry.getValue();
		logManager.stopLogManager();
		}
	}

	/**
	 * Returns the first key in the map's iteration order, or an empty string when no log managers
	 * are registered in the map.
	 */
	public String getRegisteredLBQueueLMUniqKey()
	{
		Map<String,LogManager> map = this.writer.getLBQueueLogManagerMap();
		if(map.isEmpty())
		{
			return "";
		}
		return map.keySet().iterator().next();
	}

	public void removeMMAPQueueLogManager(String uniqKey)
	{
		Map<String,LogManager> logManagersMap = this.writer.getMMAPQueueLogManagerMap();
		// If the key is absent, remove returns null, and that null is what gets logged.
		LogManager logManager = logManagersMap.remove(uniqKey);
		LOGGER.log(Level.INFO, "Removed MMAPQueueLM from executor:{0} .UK:{1}",new Object[]{logManager,uniqKey});
	}
	
	public boolean containsLogManager(String uniqKey)
	{
		// True if the key is in either of the writer's two maps.
		return this.writer.getLBQueueLogManagerMap().containsKey(uniqKey) || this.writer.getMMAPQueueLogManagerMap().containsKey(uniqKey);
	}
}
