/*
 * Makes the delegator create and start a new executor on every request, because each call to
 * getNextWriterExecutorName returns a name not seen before. Its zero thread counts mean the
 * delegator's init starts no executors up front.
 */
package com.zoho.logs.manager.executor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives every LogManager an executor of its own, which ends when its LogManager fails or stops.
 */
public class DedicatedExecutorLMWriterFactoryImpl implements LogManagerWriterFactory {
	private static final Logger LOGGER = Logger.getLogger(DedicatedExecutorLMWriterFactoryImpl.class.getName());
	/**
	 * A single counter serves TCP and UDP names, so numbers never repeat across them; for example,
	 * a TCP request gets "dedicated-1" and a following UDP request gets "-dedicated-2".
	 */
	private final AtomicInteger executorCount = new AtomicInteger();
	private final LogManagerWriterDelegator writerDelegator;

	public DedicatedExecutorLMWriterFactoryImpl(LogManagerWriterDelegator writerDelegator) {
		this.writerDelegator = writerDelegator;
	}

	@Override
	public int getNumOfExecutorThreadsTCP() {
		return 0;
	}

	@Override
	public int getNumOfExecutorThreadForUDP() {
		return 0;
	}

	@Override
	public int getNumOfExecutorThreadForWebsocket() {
		return 0;
	}

	@Override
	public String getNextWriterExecutorName(int type) {
		String name = "dedicated-" + executorCount.incrementAndGet();
		// The leading "-" marks UDP names the same way as the delegator's "-1".."-M" UDP
		// executors.
		return type == UDP ? "-" + name : name;
	}

	@Override
	public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName, boolean isAgentWriter) {
		LOGGER.log(Level.INFO, "Creating dedicated worker {0}.", executorName);
		return new LogManagerWriterExecutor(executorName, new LogManagerWriterImpl(executorName, isAgentWriter), true, writerDelegator);
	}
}
