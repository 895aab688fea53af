/*
 * Static helpers that the writer thread and the retry path call around a LogWriter held in a
 * LogWriterRegistry. Producers call log, which only enqueues into the registry's queue and counts
 * success or a full queue. startWriter installs the LogWriterProcessor that later drains that
 * queue. That processor then calls back into rotateIfNeeded and flushIfNeeded after each write or
 * empty poll, and flushIfNeeded reads and updates the registry's last flush time. The swap helpers
 * move the registry between its primary and secondary writers through enableSecondaryWriters and
 * enablePrimaryWriter, and checkChannelReadiness probes a SocketWriter's selector before a socket
 * write.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.retry.RetryController;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.manager.writer.SocketWriter;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriterHandlerUtil {
  private static final Logger LOGGER =Logger.getLogger(LogWriterHandlerUtil.class.getName());

  /**
   * Builds the processor for the registry's current writer. If construction throws, the writer is
   * closed, and the retry or swap path runs only when the writer supports retry or secondary
   * writers are configured. Otherwise the failure is only logged and is not rethrown.
   */
  static void startWriter(LogWriterHandler writerHandler, LogWriterRegistry logWriterRegistry) throws Exception {
    LogWriter logWriter = logWriterRegistry.getLogWriter();
    try {
      LogWriterProcessor writerProcessor = new LogWriterProcessor(writerHandler, logWriterRegistry);
      logWriterRegistry.setLogWriterProcessor(writerProcessor);
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while opening new connection for {0} due to {1}", new Object[]{logWriter.getUniqueKey(), e});
      // Close failures are logged and swallowed so that the retry decision below still runs.
      try {
        logWriter.close();
      }
      catch(Exception ex) {
        LOGGER.log(Level.SEVERE, "Unable to close logwriter in StartWriterThread for {0} due to {1}", new Object[]{logWriter.getUniqueKey(), ex});
      }
      if (logWriter.isRetrySupported() || logWriterRegistry.isSecondayWritersConfigured()) {
        secondaryWriterRetries(writerHandler,logWriter, logWriterRegistry);
      }
    }
  }
  /**
   * RetryController performs the swap first. A new retry job is scheduled only when the failed
   * writer is the registry's primary, so a failing secondary only triggers the swap.
   */
  public static void secondaryWriterRetries(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry logWriterRegistry) throws Exception {
    LOGGER.log(Level.INFO, "secondary retry called for {0} ", logWriter.getUniqueKey());
    RetryController.swapAndRetry(writerHandler, logWriter, logWriterRegistry);
    if(logWriter == logWriterRegistry.getPrimaryWriter()){
    	RetryController.addNewRetryJob(logWriterRegistry);
    }
  }

  /**
   * Compares the writer's secondary count with the registry's current index for it. With 2
   * secondaries, index 1 gives 2 > 1 and returns true, while index 2 returns false. The result is
   * false whenever neither retry support nor secondary writers exist.
   */
  public static boolean isSecondaryConfiguredAndCheckNumberOfTimesRetryCalled(LogWriter logWriter, LogWriterRegistry logWriterRegistry) {
	return (logWriter.isRetrySupported() || logWriterRegistry.isSecondayWritersConfigured()) && logWriter.getSecondaryWritersCount() > logWriterRegistry.getCurrentLogWriterIndex(logWriter);
  }

  public static void openLogWriter(LogWriter logWriter) throws Exception {
    logWriter.open();
  }
  /**
   * Producer-side entry point: data goes into the registry's queue and never to the writer
   * directly. When the registry is closed, the message is dropped with a once-per-minute log line.
   */
  public static void log(byte[] logData, byte[] uniqueKey, LogWriterRegistry logWriterReg)  throws Exception {
    if(logWriterReg.isClosed()) {
      LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Not adding the message to queue as LogWriter {0} is closed", new Object[] {logWriterReg.getLogWriter().getUniqueKey()}, "queue_full_print");
      return;
    }
    LogQueue queue = logWriterReg.getQueue();
    // The timestamps bracket only the offer call, so the read statistic measures enqueue time
    // alone.
    long startTime = DateTimeUtil.getCurrentTimeMillis();
    boolean added = queue.offer(uniqueKey, logData);
    long endTime = DateTimeUtil.getCurrentTimeMillis();
    if(added) {
      logWriterReg.getLogWriterStats().incrementReadLogCount(startTime, endTime);
    } else {
      LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Primary queue size full, unable to push new logs for {0} , Queue Size {1}", new Object[] {logWriterReg.getLogWriter().getUniqueKey(), queue.sizeInt()}, logWriterReg.getLogWriter().getUniqueKey()+"_queue_full");
      logWriterReg.getLogWriterStats().incrementQueueFullCount();
    }
  }


  /**
   * Wraps close(e) so that close failures never propagate to the caller. The one-argument overload
   * passes null for e.
   */
  static void closeLogWriter(LogWriter logWriter, Exception e) {
    try {
      logWriter.close(e);
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Unable to close logwriter in StartWriterThread for " + logWriter.getUniqueKey(), ex);
    }
  }
  static void closeLogWriter(LogWriter logWriter) {
    closeLogWriter(logWriter ,null);
  }

  /**
   * Asks the registry to enable the next secondary for the failed writer. It returns the
   * registry's report of whether the retry thread had already changed writers, and in that case
   * only this fact is logged. Once secondary writers are configured, the swap count is incremented
   * in both outcomes.
   */
  public static boolean swapLogWriters(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry writerReg) throws Exception {
    // Keeps the failing writer, because the registry's current writer changes inside
    // enableSecondaryWriters and the logs below compare the two.
    LogWriter currentWriter = logWriter;
    if (!writerReg.isSecondayWritersConfigured()) {
      LOGGER.log(Level.INFO, "No Secondary Writers Configured for {0}", logWriter.getUniqueKey());
      return false;
    }
    long startTime = DateTimeUtil.getCurrentTimeMillis();
    LOGGER.log(Level.INFO, "alternative writer available for {0}, thus swapping logWriters", writerReg.getLogWriter().getUniqueKey());
    boolean logWriterChangedByRetry = writerReg.enableSecondaryWriters(logWriter);
    long endTime = DateTimeUtil.getCurrentTimeMillis();
    LOGGER.log(Level.INFO, "SwapTime: {0}ms ; For:{1} SLW:{2}", new Object[]{endTime - startTime, currentWriter.getUniqueKey(), writerReg.getLogWriter().getUniqueKey()});
    if (logWriterChangedByRetry) {
      LOGGER.log(Level.INFO, "Writers already got swapped by Retry thread so swapping will be skipped here");
    }else {
      if (currentWriter == writerReg.getPrimaryWriter()) {
        LOGGER.log(Level.INFO, "LogWriter is changed as from primary writer to  {0} and index of secondary-logwriter is {1}", new Object[]{writerReg.getLogWriter().getUniqueKey(), writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter())});
      }
      else {
        LOGGER.log(Level.INFO, "LogWriter is changed as from secondary writer {0} -index{1} to  {2}-index {3}", new Object[]{currentWriter.getUniqueKey(), writerReg.getCurrentLogWriterIndex(currentWriter), writerReg.getLogWriter().getUniqueKey(), writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter())});
      }
    }
    writerReg.getLogWriterStats().incrementSwapCount();
    return logWriterChangedByRetry;
  }

  /**
   * Retry-side swap. When logWriter is the primary, the registry switches back to it through
   * enablePrimaryWriter; otherwise enableSecondaryWriters(logWriter) is called. The swap count is
   * incremented only when secondary writers are configured.
   */
  public static void swapFailedLogWritersForRetry( LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry writerReg) throws Exception {
    // Captured before the switch so that the SwapTime line can show both the old and the new
    // writer.
    String currentWriter = writerReg.getLogWriter().getUniqueKey();
    if (!writerReg.isSecondayWritersConfigured()) {
      LOGGER.log(Level.INFO, "No Secondary Writers Configured for {0}", logWriter.getUniqueKey());
      return;
    }
    // When the registry's active writer is not logWriter, that active writer is closed before the
    // registry switches, so it is not left open.
    if (logWriter != writerReg.getLogWriter()) {
      closeLogWriter(writerReg.getLogWriter(), null);
    }
    long startTime = DateTimeUtil.getCurrentTimeMillis();
     if (logWriter == writerReg.getPrimaryWriter()) {
      LOGGER.log(Level.INFO, "primary writer {0},swapping with secondary {1} index of {2}", new Object[]{logWriter.getUniqueKey(), writerReg.getLogWriter().getUniqueKey(), writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter())});
      writerReg.enablePrimaryWriter();
    }
     else {
      LOGGER.log(Level.INFO, "secondary writer {0} swapping with {1}", new Object[]{writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter()), writerReg.getCurrentLogWriterIndex(logWriter)});
      writerReg.enableSecondaryWriters(logWriter);
    }
    LOGGER.log(Level.INFO, "LogWriter is changed as {0}", writerReg.getLogWriter().getUniqueKey());
    long endTime = DateTimeUtil.getCurrentTimeMillis();
    LOGGER.log(Level.INFO, "SwapTime: {0}ms ; For:{1} SLW:{2}", new Object[]{endTime - startTime, currentWriter, writerReg.getLogWriter().getUniqueKey()});
    writerReg.getLogWriterStats().incrementSwapCount();
  }

  /**
   * Returns 3 unless rotation is both supported and needed and rotate() returns another value. The
   * header is written again only after a rotation that returns 3, so the rotated output starts
   * with a header.
   */
  static int rotateIfNeeded(LogWriter writer, LogWriterRegistry writerReg) throws Exception  {
    // 3 is the status reported when no rotation happened or the rotation succeeded
    int rotateStatus = 3;
    if(writer.isRotateSupported() && writer.isRotationNeeded()) {
      rotateStatus = writer.rotate();
      if(rotateStatus == 3) {
        writer.writeHeader();
      }
    }
    return rotateStatus;
  }

  /**
   * Time-based throttle. With an interval of 1000 ms and a last flush at 10000, a call at 10600
   * gives a difference of 600, which is below 1000, so it returns without flushing. A call at
   * 11000 flushes and stores the new time.
   */
  static void flushIfNeeded(LogWriter writer, LogWriterRegistry writerReg) throws Exception {
    long currentTime = DateTimeUtil.getCurrentTimeMillis();
    long lastCheckedTime = writerReg.getLastFlushTime();
    long flushTimeDiff = currentTime-lastCheckedTime;
    if( flushTimeDiff < writer.getWriterConf().getFlushIntervalInMillis()) {
      return;
    }
    writer.flush();
    // The clock is read again after the flush so that the next interval is counted from when the
    // flush ended.
    lastCheckedTime = DateTimeUtil.getCurrentTimeMillis();
    writerReg.setLastFlushTime(lastCheckedTime);
  }

  /**
   * The writer must be a SocketWriter, or the cast throws ClassCastException. Holding the
   * selector's lock serializes select and the handling of selected keys for threads that share
   * that selector. A select that stays empty for 500 ms raises CHANNEL_NOT_READY.
   */
  public static void checkChannelReadiness(LogWriter logWriter) throws Exception {
    SocketWriter writer = (SocketWriter)logWriter;
      Selector selector = writer.getSelector();
      synchronized (selector) {
        int count = selector.select(500);
        if (count == 0) {
          LOGGER.log(Level.SEVERE,"No channel is ready for write operation");
          throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY, "Channel is not ready within 500 msec");
        }
        Set<SelectionKey> selectedKeys = selector.selectedKeys();
        Iterator<SelectionKey> it = selectedKeys.iterator();
          // Only the first selected key is probed. The whole set is then cleared so that the next
          // select starts empty.
          boolean socketClosed = isSocketClosed(it);
          selectedKeys.clear();
          if (socketClosed) {
            LOGGER.log(Level.SEVERE, "Socket Channel Closed..");
            // On a closed socket, the selector's entry for this header configuration, host and
            // port is removed from SocketConnectionManager, and SOCKET_CLOSED is then thrown to
            // the caller's failure path.
            SocketConnectionManager.remove(selector, writer.getLogManager().getLogHeaderConf(), writer.getSocketWriterConf().getHost(), writer.getSocketWriterConf().getPort());
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SOCKET_CLOSED, "Socket Closed");
          }
      }
    }

  // A read returning -1 (end of stream) means the peer closed the connection
  private static boolean isSocketClosed(Iterator<SelectionKey> it) {
      // Starts as true, so an empty iterator or any exception during the read also counts as
      // closed.
      boolean closed =true;
      try {
        if(!it.hasNext()){
          return closed;
        }
        SelectionKey key = it.next();
         closed = ((SocketChannel) key.channel()).read(ByteBuffer.allocate(1)) == -1;
      }
      catch (Exception e){
        return true;
      }
      return closed;
    }

  /**
   * Opens the writer and writes its header as one step. On failure the writer is closed with the
   * cause and the same exception is rethrown, so the caller sees the original error.
   */
  public static void openAndWriteHeader(LogWriter logWriter) throws Exception {
    try{
      openLogWriter(logWriter);
      logWriter.writeHeader();
    }
    catch(Exception e){
      logWriter.close(e);
      throw e;
    }
  }
}
