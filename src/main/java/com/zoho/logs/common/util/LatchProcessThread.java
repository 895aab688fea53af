/*
 * Base Runnable that runs a subclass's execute, logs the outcome and counts the shared latch down
 * once per run, whether execute succeeds, is interrupted or throws.
 */
package com.zoho.logs.common.util;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LatchProcessThread implements Runnable
{
	CountDownLatch latch;
	String threadName;
	private static final Logger LOGGER = Logger.getLogger(LatchProcessThread.class.getName()); 
	public LatchProcessThread(String name,CountDownLatch latch)
	{
		this.threadName = name;
		this.latch=latch;
	}

	@Override
	public void run()
	{
		try
			{
			LOGGER.log(Level.FINER,"{0} task initiated",threadName);
			execute(); 
			LOGGER.log(Level.FINE,"{0} task completed successfully",threadName);
			}
		catch(InterruptedException ex)
		{
			LOGGER.log(Level.INFO,"{0} interrupted",threadName);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,threadName+" task failed with exception ",e);
		}
		finally
		{
			// Counting down in finally keeps a thread waiting on the latch from blocking forever
			// when a task fails.
			latch.countDown();
		}
	}
	
	public abstract void execute() throws Exception;
}
