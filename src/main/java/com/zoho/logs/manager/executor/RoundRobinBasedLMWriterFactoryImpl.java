/*
 * Names and builds log writer executors by rotating through a fixed number of executors for each
 * transport. Each call to getNextWriterExecutorName advances its own counter, TCP or UDP, so the
 * two rotations move independently. NumberUtil.getRoundRobinIndex turns the counter and the thread
 * count into an index. createLogManagerWriterExecutor then wraps a new LogManagerWriterImpl under
 * that name, and every executor shares the one delegator passed in.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.util.NumberUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoundRobinBasedLMWriterFactoryImpl implements LogManagerWriterFactory {
  private static final Logger LOGGER = Logger.getLogger(RoundRobinBasedLMWriterFactoryImpl.class.getName());
  /**
   * Separate atomic counters let concurrent callers advance each rotation without locking the
   * factory.
   */
  private AtomicInteger roundRobinCountTcp = new AtomicInteger();
  private AtomicInteger roundRobinCountUDP = new AtomicInteger();
  private int numOfTCPThreads;
  private int numOfThreadsForUDP;
  private LogManagerWriterDelegator writerDelegator;
  
  public RoundRobinBasedLMWriterFactoryImpl(int numOFThreadsUDP, int numOfTCPThreads, LogManagerWriterDelegator writerDelegator) {
    this.numOfTCPThreads = numOfTCPThreads;
    this.numOfThreadsForUDP = numOFThreadsUDP;
    this.writerDelegator = writerDelegator;
  }
  
  @Override
  public int getNumOfExecutorThreadsTCP() {
    return this.numOfTCPThreads;
  }
  
  @Override
  public String getNextWriterExecutorName(int type) {
    // type 2 is UDP; UDP executor names carry a leading "-"
    if(type == 2) {
      // The "-" prefix keeps UDP names apart from TCP names with the same index, so index 3 gives
      // "-3" here and "3" for TCP.
      return "-" + NumberUtil.getRoundRobinIndex(roundRobinCountUDP, this.numOfThreadsForUDP);
    } else {
      // Any type other than 2 falls into the TCP rotation.
      return String.valueOf(NumberUtil.getRoundRobinIndex(roundRobinCountTcp, this.numOfTCPThreads));  
    }    
  }
    
  @Override
  public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName, boolean isAgentWriter) {
	LOGGER.log(Level.INFO,"Creating worker with id {0} from {1}." ,new Object[]{executorName, LogManagerWriterImpl.class});
    return new LogManagerWriterExecutor(executorName,new LogManagerWriterImpl(executorName, isAgentWriter),false,writerDelegator);
  }

  @Override
  public int getNumOfExecutorThreadForUDP() {
    return numOfThreadsForUDP;
  }

@Override
public int getNumOfExecutorThreadForWebsocket() {
	// This factory never sets up websocket executors, so the count stays at 0.
	return 0;
}
}
