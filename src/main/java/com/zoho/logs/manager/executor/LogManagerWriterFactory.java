/*
 * Declares a factory contract that reports executor thread counts per transport and names and
 * creates log writer executors.
 */
package com.zoho.logs.manager.executor;

public interface LogManagerWriterFactory 
{
	/**
	 * Transport codes are plain ints, and no code constant is declared for websocket.
	 */
	public static final int TCP =1;
	public static final int UDP=2;

	public int getNumOfExecutorThreadsTCP();
	public int getNumOfExecutorThreadForUDP();
	public int getNumOfExecutorThreadForWebsocket();
	
	public String getNextWriterExecutorName(int type);
	public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName,boolean isExitNeeded);
}
