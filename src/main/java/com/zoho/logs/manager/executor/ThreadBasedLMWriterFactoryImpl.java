/*
 * Picks a writer executor name from the numeric suffix of the calling thread's name rather than
 * from a counter. The same thread therefore keeps mapping to the same executor. The UDP form of
 * the name is prefixed with "-", and any failure falls back to "1". Executors are built the same
 * way as in the round-robin factory, and each one shares the delegator.
 */
package com.zoho.logs.manager.executor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadBasedLMWriterFactoryImpl implements LogManagerWriterFactory {
  private static final Logger LOGGER = Logger.getLogger(ThreadBasedLMWriterFactoryImpl.class.getName());
  private int numOfTCPThreads;
  private int numOfUDPThreads;
  private int numOfWebsocketThreads;
  
  protected LogManagerWriterDelegator writerDelegator;
  
  public ThreadBasedLMWriterFactoryImpl(int numOfThreadsForUDP, int numOfTCPThreads, int numOfWebsocketThreads, LogManagerWriterDelegator writerDelegator) {
    this.numOfTCPThreads = numOfTCPThreads;
    this.numOfUDPThreads = numOfThreadsForUDP;
    this.numOfWebsocketThreads = numOfWebsocketThreads;
    this.writerDelegator = writerDelegator;
  }
  
  @Override
  public int getNumOfExecutorThreadsTCP() {
    return this.numOfTCPThreads;
  }
  
  @Override
  public String getNextWriterExecutorName(int type) {
    String threadName = Thread.currentThread().getName();
    try {
      String threadNumber;
      // Only the text after the last "-" is used, so "pool-1-thread-7" yields "7", while a name
      // without "-" is used whole.
      if (threadName.contains("-")) {
        String[] threadParts = threadName.split("-");

        threadNumber = String.valueOf(threadParts[threadParts.length - 1]);
      }
      else {
        threadNumber = threadName;
      }
      // only validates that the thread suffix is numeric
      Integer.parseInt(threadNumber);
      String name = null;
      // Type 1 (TCP) uses the bare number and type 2 (UDP) uses "-7". Any other type leaves name
      // null, which is logged and returned as null.
      switch(type) {
        case 1:
          name = threadNumber;
          break;
        case 2:
          name = "-" + threadNumber;
          break;
      }
      LOGGER.log(Level.INFO, "Index for Executor is {0} from thread name {1}.", new Object[]{name, threadName});
      return name;
    } catch (NumberFormatException ex) {
      LOGGER.log(Level.WARNING, "Number format exception while casting the thread:{0}", threadName);
    } catch(Exception ex) {
      LOGGER.log(Level.INFO, "Exception while returning index for {0} i.e {1}", new Object[]{threadName, ex});
    }
    // Every failure path ends here, so all such threads share executor "1".
    return "1";
  }
  
    
  @Override
  public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName, boolean isAgentWriter) {
    LOGGER.log(Level.INFO, "Creating worker with executorName {0} from {1}.", new Object[]{executorName, LogManagerWriterImpl.class});
    return new LogManagerWriterExecutor(executorName,new LogManagerWriterImpl(executorName, isAgentWriter),false,writerDelegator);
  }

  @Override
  public int getNumOfExecutorThreadForUDP() {
    return numOfUDPThreads;
  }

  @Override
  public int getNumOfExecutorThreadForWebsocket() {
	// Unlike the round-robin factory, the websocket count here is taken from the constructor.
	return numOfWebsocketThreads;
  }
}
