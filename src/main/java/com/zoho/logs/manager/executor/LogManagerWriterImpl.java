/*
 * Tracks the log managers of one writer thread in two concurrent maps: one for managers fed by the
 * memory-mapped queue, and one for LB-queue managers (or for every manager when no mapped queue
 * was opened). A cycle starts with preRun, which expires idle connectionless managers, peeks the
 * head record of the mapped queue and resolves or creates its manager as the current one. The
 * caller reads that manager through getMMAPQueueLogManager. postRun then sends keep-alive dummy
 * writes and clears the current manager. preRun returns at once for agent writers.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.common.metrics.MMMetrics;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.common.util.ServerIdentifier;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the log managers of a writer, resolves the log manager for the data at the head
 * of the MMAP queue and sends keep alive messages.
 */
public class LogManagerWriterImpl implements LogManagerWriter{

  private static final Logger LOGGER = Logger.getLogger(LogManagerWriterImpl.class.getName());
  
  /** Map of log managers for LBQueue service(_errorIp_0_appLogs_90000989): LM */
  protected Map<String, LogManager> logManagersLBQueue = new ConcurrentHashMap<String, LogManager>();
  /* Map of log managers for mmapQueue(_errorIp_0_appLogs_90000989): LM */
  protected Map<String, LogManager> logManagersMMAPQueue = new ConcurrentHashMap<String, LogManager>();
  /** Log manager for the data currently at the head of the MMAP queue */
  protected LogManager currentMMAPQueueLogManager =  null;
  
  /**
   * One minute in milliseconds; keepAlive uses it as its throttle and callLogManagerWrite uses it
   * as the idle threshold.
   */
  private static final long KEEP_ALIVE_INTERVAL = 60*1000;
  /**
   * Set at construction; keepAlive proceeds only once at least one interval has passed since this
   * value.
   */
  private long lastKeepAliveTime = DateTimeUtil.getCurrentTimeMillis() ;

  
  /**
   * Holds the value returned by the last expiration call, which returns it unchanged until two
   * minutes have passed.
   */
  private long lastExpirationTime = DateTimeUtil.getCurrentTimeMillis();
  
  /** MMAP Queue instance of the writer */
  protected AbstractMMapQueue queue = null;

  /**
   * When true, preRun does nothing, and the mapped queue is opened only if isCleanerThread is set.
   */
  protected boolean isAgentWriter; 
  /** 
   * True if the queue name marks a syslog queue.
   */
  protected boolean isSyslogQueue = false;
  /** Flag which enables cleaner thread**/
  protected boolean isCleanerThread;
  
  

  /**
   * Delegates with isCleanerThread false.
   */
  public LogManagerWriterImpl(String queueName, boolean isAgentWriter){
    this(queueName, isAgentWriter, false);
  }
  
  /**
   * Both flags are assigned before init because init reads them through isMMAPQueueNeeded.
   */
  public LogManagerWriterImpl(String queueName, boolean isAgentWriter, boolean isCleanerThread){
    this.isAgentWriter = isAgentWriter;
    this.isCleanerThread = isCleanerThread;
    init(queueName);

  }
  
  /**
   * On failure the exception is only logged and queue stays null, so registerLogManager and
   * handleClose then use the LB map.
   */
  private void init(String queueName) {
    if (!isMMAPQueueNeeded()) {
      return;
    }

    try{
      queue = (AbstractMMapQueue) QueueFactory.getMMapQueue(queueName);
      // A name starting with "-" marks syslog; preRun uses the same prefix test to skip metrics.
      isSyslogQueue = queueName.startsWith("-");
      LOGGER.log(Level.INFO, "MMap Queue {0} created for {1}.", new Object[] {queue, Thread.currentThread().getName()});
    }  catch(Exception ex){
      LOGGER.log(Level.INFO, "Exception while getting MMapQueue from QueueFactory for the thread name" + queueName + ",", ex);
    }
  }


  public void preRun() throws Exception {

    if (isAgentWriter) {
      return;
    }
    // Expiration runs before the peek, so a manager evicted here is recreated below if its key is
    // still at the head.
    lastExpirationTime = LogManagerWriterUtil.handleConnectionLessLogManagerExpiration(logManagersMMAPQueue,
        logManagersLBQueue, lastExpirationTime);
    
    if (!isMMAPQueueNeeded()) {
      return;
    }
    try {
      // The record is peeked, not removed; data[1] holds the unique key and data[2] the sender's
      // 4 address and 4 port bytes, then the raw JSON bytes.
      Object[] data = (Object[]) queue.peek();

      // With an empty queue, currentMMAPQueueLogManager keeps its value, which is null after
      // postRun.
      if (data == null) {
        return;
      }

      LogManager logManager = null;
      // An unseen key gets a connectionless manager, cached so that later records with the same
      // key reuse it.
      if((logManager = logManagersMMAPQueue.get(data[1])) == null){
        // Create a temp Log manager 
        logManager = LogManagerWriterUtil.createConnectionLessLogManager((String)data[1], queue);
        logManagersMMAPQueue.put((String)data[1], logManager);
      }

      try{
      // The JSON is parsed from offset 8 of data[2], past the address and port bytes; a 108-byte
      // array yields 100 bytes of JSON.
      if(ServerIdentifier.isMultiMaster() && CommonMMOrServerConf.confObj.isMMMetricsEnabled() && !queue.getName().startsWith("-")){
        MMMetrics.markMeter(logManager.getLogHeaderConf().getOrgID(), logManager.getLogHeaderConf().getServiceName(), logManager.getLogType(),
            5, new JSONObject(ByteBuffer.wrap((byte[])data[2], 8, ((byte[])data[2]).length - 8)).optLong("_zl_received_time"));
      }
      }catch(JSONException e){
        // Log the raw data of access logs that could not be parsed
        if(logManager.getLogHeaderConf().getLogType().equals("access")){
        	// The whole array, prefix bytes included, is decoded with the platform default
        	// charset.
        	LOGGER.log(Level.INFO, "Exception while marking Producer log flow metrics for {0}", new String((byte[])data[2]));
          }
      }catch(Exception e){
        LOGGER.log(Level.INFO, "Exception while marking log flow mwtrics",e);
      }
      
      // Set even when the metrics step failed, so the caller still gets the manager for the peeked
      // record.
      currentMMAPQueueLogManager = logManager;

      
    } catch(FileNotFoundException ex){
      // This is the only exception preRun passes to its caller; all others are logged.
      throw ex;
 
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Exception while pre run ", e);     
    }
    
  }

  /**
   * Managers are keyed by unique key, so a later manager with the same key replaces the earlier
   * one.
   */
  public void registerLogManager(LogManager logManager) {
    if (logManager.isLBQueue() || queue == null) {
      logManagersLBQueue.put(logManager.getLogHeaderConf().getUniqueKey(), logManager);
    } else {
      logManagersMMAPQueue.put(logManager.getLogHeaderConf().getUniqueKey(), logManager);
    }

    LOGGER.log(Level.INFO, "Now the LM-LB & LM-MMAPQ list size is {0},{1}", new Object[] { logManagersLBQueue.size(), logManagersMMAPQueue.size()});
  }

  
  /**
   * Picks the map by the same rule as registerLogManager and removes by key, whichever instance is
   * stored under it.
   */
  public void handleClose(LogManager logManager){
    if (logManager.isLBQueue() || queue == null) {
      this.logManagersLBQueue.remove(logManager.getLogHeaderConf().getUniqueKey());
      LOGGER.log(Level.FINER, "After removing LB logManager list:{0}", logManagersLBQueue);
    } else {
      this.logManagersMMAPQueue.remove(logManager.getLogHeaderConf().getUniqueKey());
      LOGGER.log(Level.FINER, "After removing MMAPQ logManager list:{0}", logManagersMMAPQueue);
    }
    LOGGER.log(Level.INFO, "Removing the logmanager {0} from list", logManager.getLogHeaderConf().getUniqueKey());
  }
  /**
   * Non-null only between a preRun that found a record and the next postRun.
   */
  public LogManager getMMAPQueueLogManager() {
    return currentMMAPQueueLogManager;
  }
  
  /**
   * Returns the live map, not a copy.
   */
  public Map<String, LogManager> getLBQueueLogManagerMap() {
    return logManagersLBQueue;
  }
  
  /**
   * Clearing after the keep-alive ensures the next cycle never sees a manager left over from this
   * record.
   */
  public void postRun() {
    keepAlive();

    currentMMAPQueueLogManager = null;
    
  }

  /**
   * The MMAP map is checked first, so it wins when a key exists in both maps.
   */
  public LogManager getLogManager(String logManagerKey) {
    LogManager logManager = logManagersMMAPQueue.get(logManagerKey);
    if (logManager != null) {
      return logManager;
    } else {
      return logManagersLBQueue.get(logManagerKey);
    }
  }
  /**
   * Builds a snapshot. MMAP entries are put last and win on duplicate keys. The capacity is the
   * sum of both sizes at load factor 1.0, so the copy does not rehash. Removing through the
   * iterator leaves the live maps unchanged.
   */
  public Iterator<Map.Entry<String, LogManager>> getAllLogManagers(){
    Map<String, LogManager> allLogMangers = new HashMap<String, LogManager>(
        logManagersLBQueue.size() + logManagersMMAPQueue.size(), 1.0f);
    allLogMangers.putAll(logManagersLBQueue);
    allLogMangers.putAll(logManagersMMAPQueue);
    return allLogMangers.entrySet().iterator();
  } 

  private void keepAlive() {

    if (!isMMAPQueueNeeded()) {
      return;
    }
    
    long time = DateTimeUtil.getCurrentTimeMillis();
    // Created at t=0, a postRun at 59,999 ms returns here; one at 60,000 ms proceeds.
    if(time - lastKeepAliveTime < KEEP_ALIVE_INTERVAL) {
      return;
    }
    
    try{
      // Only managers in the MMAP map receive keep-alives.
      callLogManagerWrite(logManagersMMAPQueue, time);
      
    } catch(Exception ex){
      LOGGER.log(Level.INFO, "Exception while in sending keep alive", ex);
    }
  }
  
  /**
   * Only the first writer registry's last send time is checked. A LogException evicts that manager
   * through the iterator. Any other exception ends the loop and reaches keepAlive, which logs it.
   */
  private void callLogManagerWrite(Map<String,LogManager> logManagerMap, long time) throws Exception{
    Iterator<Map.Entry<String, LogManager>> itr = logManagerMap.entrySet().iterator();
    while(itr.hasNext()) {
      try{
        LogManager logManager = itr.next().getValue();
        // Send a dummy message if nothing was sent within the keep alive interval
        Iterator<LogWriterRegistry> writerRegistries = logManager.getLogWriterHandler().getLogWriterRegistryList().iterator();
        if (writerRegistries.hasNext()) {
          LogWriterRegistry writerRegistry = writerRegistries.next();

          long lastMessageSentTime = writerRegistry.getLastMessageSentTime();

          // The comparison is strict: at 120,000 ms with a last send at 60,000 ms, no dummy is
          // written.
          if (time - lastMessageSentTime > KEEP_ALIVE_INTERVAL) {

            logManager.write(ByteUtil.DUMMY_BYTE);
          }
        } else {
          LOGGER.log(Level.INFO, "No writerRegisteries for {0}", logManager.getLogHeaderConf().getUniqueKey());
        }
      } catch(LogException ex){
        LOGGER.log(Level.INFO, "Encountered LogException so evicting LogManager", ex);
        itr.remove();
      }
    }
  }
  

  /**
   * A cleaner thread always needs the queue; otherwise the global setting must allow it and this
   * must not be an agent writer.
   */
  protected boolean isMMAPQueueNeeded(){
    return (LogManagerUtil.isMMapQueueNeeded() && (!isAgentWriter)) || isCleanerThread;
  }
  
  /**
   * Needs the queue opened by init.
   */
  public void resetQueueMeta() throws Exception {
    queue.processQueueOperation(4);
  }
  
  /**
   * Returns the live map, not a copy.
   */
  public Map<String, LogManager> getMMAPQueueLogManagerMap(){
    return logManagersMMAPQueue;
  }


}
