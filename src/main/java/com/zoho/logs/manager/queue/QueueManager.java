/*
 * Keeps one registry, shared by the whole process, of memory-mapped disk queues: one queue per
 * subdirectory of the queue directory. Call setQueueDir and setQueueDirIOWrapper first.
 * initializeMMapQueue then registers the queues found on disk and starts the page cleaner, and
 * getMMapQueue returns a registered queue or creates one on demand. Each checkAndRunCleaner call
 * drains or deletes at most one idle queue, and checkAndFlush flushes every non-empty one.
 * getstats and loggingMmapqueueStats read each queue's counters into a JSON report and one log
 * record per queue. Changes to the registry happen under queueLock.
 */
package com.zoho.logs.manager.queue;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.date.DurationUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.safewrapper.IOUtilSecureWrapper;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;
import com.zoho.logs.manager.executor.LogManagerWriterImpl;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapCleaner;
import com.zoho.logs.manager.queue.mmap.MMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapQueueStats;
import com.zoho.logs.manager.queue.mmap.MMapQueueUtil;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public class QueueManager {

	/**
	 * Used only for this class's own diagnostics; queue statistics go out separately through
	 * LogAPI under MMAPQUEUESTATS_LOGTYPE.
	 */
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(QueueManager.class.getName());
	public static final int LINKED_BLOCKING_QUEUE = 1;
	public static final int MEMORY_MAP_QUEUE = 2;
	public static final String MULTIMASTER_PORTS_FILE_LOCATION = "../conf/multimasterPorts.yaml";
	
	/**
	 * Registry of open queues keyed by queue name. getMMapQueue, initializeMMapQueue,
	 * checkAndRunCleaner and checkAndFlush hold queueLock while touching it.
	 */
	private static Map<String, AbstractMMapQueue> mmapQueueMap = new HashMap<String, AbstractMMapQueue>();
	/**
	 * Port number to description, filled only by the static block in multi-master mode. The map
	 * stays empty otherwise or when loading fails, so every port is then reported as "NA".
	 */
	private static Map<Object, String> multiMasterPortDescriptions = new HashMap<>();

	/**
	 * Matches any string ending in "corrupted", whether or not a dot comes before it.
	 */
	public static final String CORRRUPTED_FILE_PATTERN = "^.*corrupted$";
	public static final String MMAPQUEUESTATS_LOGTYPE = "mmapqueuestats";

	/**
	 * At most one drain thread runs at a time. This field and currentMMapQueueCleaned are set and
	 * cleared together in checkAndRunCleaner, under queueLock.
	 */
	private static LogManagerWriterExecutor currentMMapCleaner = null;
	private static AbstractMMapQueue currentMMapQueueCleaned = null;
	/**
	 * Guards mmapQueueMap and the two cleaner fields above. It is locked once per queue directory
	 * in initializeMMapQueue, so other callers can interleave between directories.
	 */
	private static ReentrantLock queueLock = new ReentrantLock();
	private static MMapCleaner mmapCleaner = null;

	/**
	 * Root directory whose subdirectory names are the queue names; it is read each time a path or
	 * a queue is built, so changing it affects only later calls.
	 */
	public static String queueDir = null;
	private static IOUtilSecureWrapper queueDirIOWrapper;

	private static final String MM_PORTCONF_CLASS = "com.zoho.logs.multimaster.MMPortConf";

	static {
		// The class is loaded by name through reflection and its static method is invoked with a
		// null target. It must return a Map whose keys box the same way as the int ports looked up
		// later. An int is boxed to Integer, so only Integer keys can match.
		if (ServerIdentifier.isMultiMaster()) {
			try {
				Class<?> clazz = ReflectionUtil.getClassWithoutInit(MM_PORTCONF_CLASS);
				Method mmLogConfObj = clazz.getMethod("getMultiMasterPortDescriptions");
				multiMasterPortDescriptions = (Map<Object,String>) mmLogConfObj.invoke(null);
			} catch(Exception e) {
				LOGGER.log(java.util.logging.Level.SEVERE, "Exception while loading MM Queue descriptions", e);
			}
		}
	}

	/**
	 * @return the queueDir
	 */
	public static String getQueueDir() {
		return queueDir;
	}

	/**
	 * @param queueDir the queueDir to set
	 */
	public static void setQueueDir(String queueDir) {
		QueueManager.queueDir = queueDir;
	}

	public static void setQueueDirIOWrapper(IOUtilSecureWrapper wrapper) {
		queueDirIOWrapper = wrapper;
	}

	public static IOUtilSecureWrapper getQueueDirIOWrapper() {
		return queueDirIOWrapper;
	}

	/**
	 * Lazy get-or-create under queueLock, so concurrent callers for the same name get the same
	 * instance. If createMMapQueue throws, nothing is registered, the lock is still released and
	 * the exception reaches the caller.
	 */
	public static AbstractMMapQueue getMMapQueue(String queueName) throws Exception {
		AbstractMMapQueue mmapQueue;
		try {
			queueLock.lock();
			mmapQueue = mmapQueueMap.get(queueName);
			if (mmapQueue == null) {
				LOGGER.log(Level.INFO, "Creating LogMemoryMapQueue {0} in dir {1} with page size {2}", new Object[]{queueName, getQueueDir(), 33554432});
				mmapQueue = createMMapQueue(queueName);
				mmapQueueMap.put(queueName, mmapQueue);
			}
		} finally {
			queueLock.unlock();
		}
		return mmapQueue;
	}

	/**
	 * Reads the registry without taking queueLock and returns null for an unknown name instead of
	 * creating a queue.
	 */
	public static AbstractMMapQueue getMMapQueueForStats(String queueName) {
		return mmapQueueMap.get(queueName);
	}

	private static AbstractMMapQueue createMMapQueue(String queueName) throws Exception {
		AbstractMMapQueue queue;
		String queueDir = getQueueDir();
		// Builds the queue from the current queue directory and the name; the created queue is not
		// registered here, both callers put it into mmapQueueMap themselves.
		queue = new MMapQueue(queueDir, queueName);
		return queue;
	}
	
	/**
	 * Starts a named executor thread for the queue; the caller keeps the returned handle so it can
	 * later stop the thread with setExecutorRunning(false).
	 */
	private static LogManagerWriterExecutor runCleanerThread(AbstractMMapQueue queue, LogManagerWriterImpl writerImpl) {
		LogManagerWriterExecutor mmapCleaner = new LogManagerWriterExecutor(queue.getName(), writerImpl, false,null);
		mmapCleaner.setName(queue.getName());
		mmapCleaner.start();
		return mmapCleaner;
	}

	/**
	 * Runs at most one action per call, in three cases. While a drain thread is working on a
	 * non-empty queue, the outer condition is false for every entry, so nothing but logging
	 * happens. When the drained queue is empty, its thread is stopped and that queue is marked for
	 * deletion. The first queue idle for over 600000 ms, or ten minutes, then gets a new drain
	 * thread if it still holds data, or is marked for deletion if empty. The break ends the scan
	 * after that one queue.
	 */
	public static void checkAndRunCleaner() throws IOException {
		
		queueLock.lock();
		try {
		// Remove idle MMAP Queue from Map and delete it
		Iterator<Entry<String,AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();
		long currentTime = DateTimeUtil.getCurrentTimeMillis();
		AbstractMMapQueue delQueue = null;
		while (it.hasNext()) {
			Entry<String,AbstractMMapQueue> entry = it.next();
			LOGGER.log(Level.INFO, "Logger for queue {0} , is empty {1} , Last Read Time {2}",new Object[] {entry.getValue().getName(), entry.getValue().isEmpty(), DurationUtil.humanReadableRelativeTime(entry.getValue().getLastReadTime())});
			if(currentMMapQueueCleaned == null || currentMMapQueueCleaned.isEmpty()) {
				if(currentMMapCleaner!=null) {
					LOGGER.log(Level.INFO,"Cleaner Stopping for {0}", currentMMapQueueCleaned.getName());
					currentMMapCleaner.setExecutorRunning(false);
					delQueue = currentMMapQueueCleaned;
					currentMMapCleaner = null;
					currentMMapQueueCleaned = null;
				}
				// If the last read time is not before now, readTimeDiff stays 0 and the queue
				// counts as active. Example: read 15 minutes ago gives 900000, which passes the
				// 600000 test.
				long readTimeDiff = 0;
				if(currentTime > entry.getValue().getLastReadTime())
					readTimeDiff = (currentTime - entry.getValue().getLastReadTime());
				if(readTimeDiff > 600000L) {
					if(!entry.getValue().isEmpty()) {
						LOGGER.log(Level.INFO,"Cleaner Started for {0}", entry.getValue().getName());
						currentMMapCleaner = runCleanerThread(entry.getValue(),new LogManagerWriterImpl(entry.getValue().getName(), false, true));
						currentMMapQueueCleaned = entry.getValue();
					} else {
						delQueue = entry.getValue();
					}
					// Stops after the first idle queue, so later idle queues wait for the next
					// call. Only one queue can be in delQueue, so a second deletion in the same
					// call would overwrite the first.
					break;
				} 
			}
		}
		// Deletion happens after the loop so the map is not changed while the iterator over it is
		// still in use. Removal is by getName(), so this relies on the registry key matching the
		// queue's name.
		if(delQueue != null) {
			mmapQueueMap.remove(delQueue.getName());
			LOGGER.log(Level.INFO,"Deleting Queuer {0}", delQueue.getName());
			MMapQueueUtil.deleteQueue(delQueue);
		}
		} finally {
			queueLock.unlock();
		}
	}

	/**
	 * Flushes every non-empty queue in a copy of the registry taken under queueLock; the flushing
	 * itself runs without the lock. An exception on one queue is logged
	 * and the others are still flushed.
	 */
	public static void checkAndFlush() {
		Iterator<Entry<String,AbstractMMapQueue>> it;
		queueLock.lock();
		try {
			// The copy lets the flushes below run without the lock. Removals from the live map by
			// checkAndRunCleaner then cannot break this iteration.
			it = new HashMap<String, AbstractMMapQueue>(mmapQueueMap).entrySet().iterator();
		} finally {
			queueLock.unlock();
		}
		while (it.hasNext()) {
			AbstractMMapQueue currQueue = null;
			try {
				Entry<String,AbstractMMapQueue> entry = it.next();
				currQueue = entry.getValue();
				if(!currQueue.isEmpty()) {
					currQueue.flush(false);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while flushing for "+currQueue.getName(),e);
			}
		}
	}

	/**
	 * queueDirIOWrapper and the queue directory must be set before this call. Each subdirectory
	 * name becomes a queue name, and an existing registry entry with that name is replaced by a
	 * fresh queue.
	 */
	public static void initializeMMapQueue() throws LogException, IOException {

		List<String> queDirs = queueDirIOWrapper.getContainsDirectory(getQueueDir());
		// Started once: deletes the pages the queues have read to the end (deleted/*.del).
		if (mmapCleaner == null) {
			mmapCleaner = new MMapCleaner();
			mmapCleaner.setDaemon(true);
			mmapCleaner.start();
		}

		for (String queueName : queDirs) {
			try {
				queueLock.lock();
				LOGGER.log(Level.INFO, "Initializing MMapQueue for {0}", queueName);
				// Ensures the "deleted" subdirectory exists before the queue is opened.
				queueDirIOWrapper.createDirIfNotExists(getQueueDir() + File.separator + queueName + File.separator + "deleted");
				// To clear Temp files from directory
				try {
					File[] delFiles = queueDirIOWrapper.filterFiles(getQueueDir() + File.separator + queueName, ".del");
					queueDirIOWrapper.deleteFiles(delFiles);
					File[] corrFiles = queueDirIOWrapper.filterFiles(getQueueDir() + File.separator + queueName, ".corrupted");
					queueDirIOWrapper.deleteFiles(corrFiles);

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception while clearing old files for "+queueName,e);
				}
				mmapQueueMap.put(queueName, createMMapQueue(queueName));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while creating queue "+queueName,e);
			} finally {
				queueLock.unlock();
			}
		}
	}

	/**
	 * Builds a JSON report of disk space, then per-queue and total counters. A queue counts toward
	 * the threshold when its bytesRemaining is at least threshold, so threshold 0 marks every
	 * queue. queueName is parsed with Integer.parseInt, so a non-numeric queue name throws
	 * NumberFormatException out of this method.
	 */
	public static JSONObject getstats(long threshold) {
		JSONObject result = new JSONObject();
		long numberOfTotalTCPConnections = 0;
		JSONArray queueStats = new JSONArray();
		boolean isThresholdCrossed = false;
		try {
			File dir = new FileWrapper(getQueueDir(), getQueueDirIOWrapper().getFileAccessVerify());
			long totalSpace = dir.getTotalSpace();
			long freeSpace = dir.getUsableSpace();
			// Example: total 100 GB and usable 25 GB give used 75 GB, reported as "75.00%" used
			// and "25.00%" free. If totalSpace is 0 the float division yields NaN.
			long usedSpace = dir.getTotalSpace() - dir.getUsableSpace();
			result.put("totalSpace", totalSpace);
			result.put("freeSpace", freeSpace);
			result.put("usedSpace", usedSpace);
			float usedPercent = ((usedSpace / (float)totalSpace) * 100.0f);
			float freePercent = 100.0f - usedPercent;
			result.put("used", String.format("%.2f%s", usedPercent, "%"));
			result.put("free", String.format("%.2f%s", freePercent, "%"));
			result.put("_totalSpace", StringUtil.humanReadableByteCount(totalSpace));
			result.put("_freeSpace", StringUtil.humanReadableByteCount(freeSpace));
			result.put("_usedSpace", StringUtil.humanReadableByteCount(usedSpace));
		 } catch (Exception e){
		 	LOGGER.log(Level.SEVERE,"Exception wile getting disk info ",e);
		 }
		result.put("mmapqueue_enabled", LogManagerUtil.isMMapQueueNeeded());
		// With no queues the result holds only the disk keys and mmapqueue_enabled; the totals and
		// isThresholdCrossed are absent, not zero.
		if (mmapQueueMap.isEmpty()) {
			return result;
		}
		Iterator<Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();

		long totalMessageBytesProcessed = 0 ;
		long totalBytesProcessed = 0 ;
		long totalNumberOfMessagesProcessed = 0 ;
		long totalNumberOfBacklogMessagesProcessed = 0 ;
		long totalNumberOfMessagesOffered = 0 ;
		long totalNumberOfMessagesRemaining = 0 ;
		long totalBytesRemaining = 0;
		long totalMessageBytesOffered=0;
		long totalBytesLost = 0;
		long totalBacklogMessageBytesRemaining = 0;
		long totalBacklogMessageBytesProcessed = 0;
		 long totalNumCorruptedFilesCountInServer =0;
		long filesToBeProcessed = 0;
		long remainingQueues = 0;
		long totalNumberOfCorruptedFilesInDFS = 0;
		long filesMovedToDFSAfterServerStart = 0;
		long totalCorruptedFiles = 0;


		while (it.hasNext()) {
			Entry<String, AbstractMMapQueue> entry = it.next();
			AbstractMMapQueue queue = entry.getValue();
			MMapQueueStats stats = queue.getStats();
			// Called on every report, so each getstats call changes the queue's stats object.
			long random = stats.increementRandom();
			JSONObject queueStat = new JSONObject();
			int portNumber = queue.getSourcePort();
			// The int port is boxed to Integer for the lookup; missing ports map to "NA".
			String portName = multiMasterPortDescriptions.getOrDefault(portNumber,"NA");
			queueStat.put("random", random);
			queueStat.put("queueName", Integer.parseInt(queue.getName()));
			queueStat.put("port", portNumber);
			queueStat.put("readFile", queue.getReadFileNumber());
			queueStat.put("writeFile", queue.getWriteFileNumber());
			queueStat.put("portName",portName);
			queueStat.put("readPosition", queue.getReadPosition());
			queueStat.put("writePosition", queue.getWritePosition());
			int laggedFileCount = stats.getLaggedFileCount();
			queueStat.put("laggedFileCount", laggedFileCount);
			filesToBeProcessed += laggedFileCount;
			long bytesRemaining = stats.getBytesRemaining();
			queueStat.put("bytesRemaining", bytesRemaining);
			queueStat.put("_bytesRemaining", StringUtil.humanReadableByteCount(bytesRemaining));
			totalBytesRemaining += bytesRemaining;
			// Counts queues that still hold data; a queue with 0 bytes remaining adds nothing.
			remainingQueues += bytesRemaining > 0 ? 1 : 0;
			if(!isThresholdCrossed && bytesRemaining >= threshold) {
				isThresholdCrossed = true;
			}
			queueStat.put("isThresholdCrossed", bytesRemaining >= threshold);
			long backlogMessageBytesRemaining = stats.getBacklogMessageBytesRemaining();
			queueStat.put("backlogMessageBytesRemaining", backlogMessageBytesRemaining);
			queueStat.put("_backlogMessageBytesRemaining", StringUtil.humanReadableByteCount(backlogMessageBytesRemaining));
			totalBacklogMessageBytesRemaining += backlogMessageBytesRemaining;
			long backlogMessageBytesProcessed = stats.getBacklogMessageBytesProcessed();
			queueStat.put("backlogMessageBytesProcessed", backlogMessageBytesProcessed);
			queueStat.put("_backlogMessageBytesProcessed", StringUtil.humanReadableByteCount(backlogMessageBytesProcessed));
			totalBacklogMessageBytesProcessed += backlogMessageBytesProcessed;

			long bytesProcessed = stats.getBytesProcessed();
			queueStat.put("bytesProcessed", bytesProcessed);
			queueStat.put("_bytesProcessed", StringUtil.humanReadableByteCount(bytesProcessed));
			totalBytesProcessed += bytesProcessed;
			long bytesLost = stats.getBytesLostInCorruption();
			queueStat.put("bytesLost", bytesLost);
			queueStat.put("_bytesLost", StringUtil.humanReadableByteCount(bytesLost));
			totalBytesLost += bytesLost;
			long messageBytesProcessed = stats.getMessagebytesProcessed();
			queueStat.put("messagebytes",messageBytesProcessed);
			queueStat.put("_messagebytes",StringUtil.humanReadableByteCount(messageBytesProcessed));
			totalMessageBytesProcessed += messageBytesProcessed;
			long numberOfMessagesProcessed = stats.getNumberOfMessageProcessed();
			queueStat.put("numMessages",numberOfMessagesProcessed);
			queueStat.put("_numMessages",StringUtil.humanReadableNumber(numberOfMessagesProcessed));
			totalNumberOfMessagesProcessed += numberOfMessagesProcessed;
			long numberOfMessagesOffered = stats.getNumberOfMessagesOffered();
			queueStat.put("numMessagesOffered",numberOfMessagesOffered);
			queueStat.put("_numMessagesOffered",StringUtil.humanReadableNumber(numberOfMessagesOffered));
			totalNumberOfMessagesOffered += numberOfMessagesOffered;
			long messageBytesOffered = stats.getMessageBytesOffered();
			queueStat.put("messagebytesOffered",messageBytesOffered);
			queueStat.put("_messagebytesOffered",StringUtil.humanReadableByteCount(messageBytesOffered));
			totalMessageBytesOffered += messageBytesOffered;
			long numberOfMessagesInQueue = stats.getNumberOfMessagesLagged();
			queueStat.put("numMessagesInQueue",numberOfMessagesInQueue);
			queueStat.put("_numMessagesInQueue",StringUtil.humanReadableNumber(numberOfMessagesInQueue));
			totalNumberOfMessagesRemaining += numberOfMessagesInQueue;
			long numberOfBacklogMessagesProcessed = stats.getBacklogMessagesProcessed();
			queueStat.put("numBacklogMessagesProcessed",numberOfBacklogMessagesProcessed);
			queueStat.put("_numBacklogMessagesProcessed",StringUtil.humanReadableNumber(numberOfBacklogMessagesProcessed));
			totalNumberOfBacklogMessagesProcessed += numberOfBacklogMessagesProcessed;
			queueStat.put("lastReadTime",queue.getLastReadTime());
			queueStat.put("_lastReadTime",DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(queue.getLastReadTime()));
			long corruptedFilesInDFS = stats.getNumberOfCorruptedFilesInDFS();
			queueStat.put("_numOfcorruptedFilesInDFSBeforeServerStart",StringUtil.humanReadableNumber(corruptedFilesInDFS));
			// totalCorruptedFiles sums three sources per queue: files in DFS before server start,
			// files moved to DFS after it, and the entries in getCorruptedFiles.
			totalCorruptedFiles += corruptedFilesInDFS;
			totalNumberOfCorruptedFilesInDFS += corruptedFilesInDFS;
			long corruptedFilesMovedToDFS = stats.getNumberOfCorruptedMovedToDFS();
			queueStat.put("_numOfCorruptedFilesMovedToDfsAfterServerStart",StringUtil.humanReadableNumber(corruptedFilesMovedToDFS));
			totalCorruptedFiles += corruptedFilesMovedToDFS;
			filesMovedToDFSAfterServerStart += corruptedFilesMovedToDFS;
			JSONArray corruptedFiles = stats.getCorruptedFiles();
			queueStat.put("corruptedFiles",corruptedFiles);
			queueStat.put("numCorruptedFiles",corruptedFiles.length());
			totalNumCorruptedFilesCountInServer +=  corruptedFiles.length();
			totalCorruptedFiles += corruptedFiles.length();
			long numTCPConnections = stats.getNumberOfTCPConnections();
			queueStat.put("numTCPConnections",numTCPConnections);
			queueStat.put("_numTCPConnections",StringUtil.humanReadableNumber(numTCPConnections));
			numberOfTotalTCPConnections+=numTCPConnections;

			queueStats.put(queueStat);
		}
		result.put("queueStats", queueStats);

		result.put("totalMessageBytes", totalMessageBytesProcessed);
		result.put("totalBytes", totalBytesProcessed);
		result.put("totalBytesLost", totalBytesLost);
		result.put("totalMessages", totalNumberOfMessagesProcessed);
		result.put("totalBytesRemaining", totalBytesRemaining);
		result.put("totalMessagesOffered", totalNumberOfMessagesOffered);
		result.put("totalMessagesBytesOffered", totalMessageBytesOffered);
		result.put("totalMessagesRemaining", totalNumberOfMessagesRemaining);
		result.put("totalBacklogMessagesProcessed", totalNumberOfBacklogMessagesProcessed);
		result.put("totalBacklogMessageBytesRemaining", totalBacklogMessageBytesRemaining);
		result.put("_totalBacklogMessageBytesRemaining", StringUtil.humanReadableByteCount(totalBacklogMessageBytesRemaining));

		result.put("totalBacklogMessageBytesProcessed", totalBacklogMessageBytesProcessed);
		result.put("_totalBacklogMessageBytesProcessed", StringUtil.humanReadableByteCount(totalBacklogMessageBytesProcessed));

		result.put("_totalBacklogMessagesProcessed", StringUtil.humanReadableNumber(totalNumberOfBacklogMessagesProcessed));

		result.put("_totalBytesLost", StringUtil.humanReadableByteCount(totalBytesLost));
		result.put("_totalMessageBytes", StringUtil.humanReadableByteCount(totalMessageBytesProcessed));
		result.put("_totalBytes", StringUtil.humanReadableByteCount(totalBytesProcessed));
		result.put("_totalMessages", StringUtil.humanReadableNumber(totalNumberOfMessagesProcessed));
		result.put("_totalBytesRemaining", StringUtil.humanReadableByteCount(totalBytesRemaining));
		result.put("_totalMessagesOffered", StringUtil.humanReadableNumber(totalNumberOfMessagesOffered));
		result.put("_totalMessagesBytesOffered", StringUtil.humanReadableByteCount(totalMessageBytesOffered));
		result.put("_totalMessagesRemaining", StringUtil.humanReadableNumber(totalNumberOfMessagesRemaining));
		result.put("totalNumOfCorruptedFiles",totalNumCorruptedFilesCountInServer);
		result.put("_totalNumOfCorruptedFiles",StringUtil.humanReadableNumber(totalNumCorruptedFilesCountInServer));
		result.put("totalNumberOfLaggedFileCount",filesToBeProcessed);
		result.put("_totalNumberOfLaggedFileCount",StringUtil.humanReadableNumber(filesToBeProcessed));
		result.put("remainingQueues", remainingQueues);
		result.put("_remainingQueues",StringUtil.humanReadableNumber(remainingQueues));
		result.put("_totalnumberOfCorruptedFilesInDFSBeforeServerStart",totalNumberOfCorruptedFilesInDFS);
		result.put("_filesMovedToDFSAfterServerStart",filesMovedToDFSAfterServerStart);
		result.put("_corruptedFilesinTotal",totalCorruptedFiles);
		result.put("numberOfTCPConnections",numberOfTotalTCPConnections);
		result.put("_numberOfTCPConnections",StringUtil.humanReadableNumber(numberOfTotalTCPConnections));
		// True when at least one queue reached the threshold, reported beside each queue's own
		// flag.
		result.put("isThresholdCrossed", isThresholdCrossed);
		return result;
	}

	/**
	 * Returns an iterator over the live registry without locking, so remove() through it changes
	 * mmapQueueMap itself.
	 */
	public static Iterator<Entry<String,AbstractMMapQueue>> getMmapQueueMapAsIterator() {
		return mmapQueueMap.entrySet().iterator();
	}

	/**
	 * Writes one LogAPI record per registered queue. Each cumulative counter is read once and the
	 * same value is passed to its delta getter, so the absolute and delta fields come from one
	 * reading. Like getstats, it parses the queue name as an int.
	 */
	public static void loggingMmapqueueStats(){
		Iterator<Entry<String, AbstractMMapQueue>> it = QueueManager.getMmapQueueMapAsIterator();
		while (it.hasNext()) {
			Entry<String, AbstractMMapQueue> entry = it.next();
			AbstractMMapQueue queue = entry.getValue();
			MMapQueueStats stats = queue.getStats();
			int corruptedFilesLength = stats.getCorruptedFiles().length();
			JSONArray corruptedFilesJsonArray = stats.getCorruptedFiles();
			ZLMap zlMap = new ZLMap();
			int portNumber = queue.getSourcePort();
			String portName = multiMasterPortDescriptions.getOrDefault(portNumber,"NA");
			zlMap.put("queue_name",Integer.parseInt(queue.getName()));
			zlMap.put("port", portNumber);
			zlMap.put("port_name",portName);
			long currentMessageBytesOffered=stats.getMessageBytesOffered();
			zlMap.put("offered_size",currentMessageBytesOffered);
			// The current value is passed in rather than read again, so the delta matches the
			// offered_size just recorded.
			zlMap.put("delta_offered_size",stats.getDeltaMessageBytesOffered(currentMessageBytesOffered));
			long currentMessageBytesProcessed=stats.getMessagebytesProcessed();
			zlMap.put("processed_size",currentMessageBytesProcessed);
			zlMap.put("delta_processed_size",stats.getDeltaMessageBytesProcessed(currentMessageBytesProcessed));
			zlMap.put("remaining_size",stats.getBytesRemaining());
			zlMap.put("lost_size",stats.getBytesLostInCorruption());
			long currentNumberOfMessagesOffered= stats.getNumberOfMessagesOffered();
			zlMap.put("offered_count",currentNumberOfMessagesOffered);
			zlMap.put("delta_offered_count",stats.getDeltaNumberOfMessagesOffered(currentNumberOfMessagesOffered));
			long currentNumberOfMessagesProcessed=stats.getNumberOfMessageProcessed();
			zlMap.put("processed_count",currentNumberOfMessagesProcessed);
			zlMap.put("delta_processed_count",stats.getDeltaNumberOfMessageProcessed(currentNumberOfMessagesProcessed));
			zlMap.put("remaining_count",stats.getNumberOfMessagesLagged());
			long currentNumberOfBackLogMessageProcessed=stats.getBacklogMessagesProcessed();
			zlMap.put("backlog_processed_count",currentNumberOfBackLogMessageProcessed);
			zlMap.put("delta_backlog_processed_count",stats.getDeltaBackLogMessageProcessed(currentNumberOfBackLogMessageProcessed));
			long currentBackLogMessageBytesProcessed=stats.getBacklogMessageBytesProcessed();
			zlMap.put("backlog_processed_size",currentBackLogMessageBytesProcessed);
			zlMap.put("delta_backlog_processed_size",stats.getDeltaBackLogMessageBytesProcessed(currentBackLogMessageBytesProcessed));
			zlMap.put("backlog_remaining",stats.getBacklogMessageBytesRemaining());
			ZLList<String> corruptedFilesZLlist = new ZLList<>(String.class);
			for(int i =0;i<corruptedFilesLength;i++){
				corruptedFilesZLlist.add(corruptedFilesJsonArray.getString(i));
			}
			zlMap.put("corrupted_files_list",corruptedFilesZLlist);
			zlMap.put("corrupted_files_count",corruptedFilesZLlist.size());
			zlMap.put("read_file",queue.getReadFileNumber());
			zlMap.put("write_file",queue.getWriteFileNumber());
			zlMap.put("read_position",queue.getReadPosition());
			zlMap.put("write_position",queue.getWritePosition());
			zlMap.put("lagged_filecount",stats.getLaggedFileCount());
			zlMap.put("last_readtime",queue.getLastReadTime());
			zlMap.put("delta_min_read_file",queue.getMinReadFileNumber());
			zlMap.put("delta_min_read_file_mtime",queue.getMinReadFileMTime());
			// Must stay after the two min-read-file reads above, since it resets the values those
			// fields were taken from.
			queue.resetMinReadFileMeta();
			// A logging failure for one queue is logged locally and the remaining queues are still
			// reported.
			try {
				LogAPI.log(QueueManager.MMAPQUEUESTATS_LOGTYPE,zlMap);
			} catch (Exception e) {
				LOGGER.log(java.util.logging.Level.SEVERE, "Exception while logging queue specific mmapqueue stats", e);
			}
		}
	}


}
