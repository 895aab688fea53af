package com.zoho.logs.manager.executor;

import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each new LogManager to a writer executor that its factory names. The server and the
 * in-application agent have one delegator each.
 */
public class LogManagerWriterDelegator {

	private static final Logger LOGGER = Logger.getLogger(LogManagerWriterDelegator.class.getName());
	private static final LogManagerWriterDelegator LSMM_WRITER_DELEGATOR = new LogManagerWriterDelegator(false);
	private static final LogManagerWriterDelegator LOG_AGENT_WRITER_DELEGATOR = new LogManagerWriterDelegator(true);

	private final boolean isAgentWriter;
	private final Map<String, LogManagerWriterExecutor> writerExecutorList = new ConcurrentHashMap<>();
	private volatile LogManagerWriterFactory writerFactory;

	private LogManagerWriterDelegator(boolean isAgentWriter) {
		this.isAgentWriter = isAgentWriter;
	}

	public static LogManagerWriterDelegator getLSMMWriterDelegatorInstance() {
		return LSMM_WRITER_DELEGATOR;
	}

	public static LogManagerWriterDelegator getLogAgentWriterDelegatorInstance() {
		return LOG_AGENT_WRITER_DELEGATOR;
	}

	/**
	 * Starts the factory's executors: "1".."N" for TCP and "-1".."-M" for UDP. Executors of other
	 * names start when first asked for.
	 */
	public synchronized void init(LogManagerWriterFactory factory) {
		this.writerFactory = factory;
		for (int i = 1; i <= factory.getNumOfExecutorThreadsTCP(); i++) {
			getWriterExecutor(String.valueOf(i));
		}
		for (int i = 1; i <= factory.getNumOfExecutorThreadForUDP(); i++) {
			getWriterExecutor("-" + i);
		}
		LOGGER.log(Level.INFO, "Writer executors started: {0}", writerExecutorList.keySet());
	}

	private LogManagerWriterExecutor getWriterExecutor(String name) {
		return writerExecutorList.computeIfAbsent(name, executorName -> {
			LogManagerWriterExecutor executor = writerFactory.createLogManagerWriterExecutor(executorName, isAgentWriter);
			executor.setName("LogManagerWriterExecutor-" + executorName);
			executor.setDaemon(true);
			executor.start();
			return executor;
		});
	}

	public LogManagerWriterFactory getWriterFactory() {
		return writerFactory;
	}

	public Map<String, LogManagerWriterExecutor> getWriterExecutorList() {
		return writerExecutorList;
	}

	public void removeWriterExecutor(LogManagerWriterExecutor executor) {
		writerExecutorList.remove(executor.getExecutorName(), executor);
		executor.setExecutorRunning(false);
	}

	/**
	 * Registers the LogManager of a UDP source with the executor of the calling thread's turn.
	 */
	public LogManager handleUDPConnection(String logConfName, LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception {
		String name = writerFactory.getNextWriterExecutorName(LogManagerWriterFactory.UDP);
		return getWriterExecutor(name).registerStateless(logConfName, logHeaderConf, logManagerProperties);
	}

	/**
	 * Registers the LogManager of a TCP connection with the executor of the calling thread's turn.
	 */
	public LogManager handleTCPConnection(String logConfName, LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception {
		String name = writerFactory.getNextWriterExecutorName(LogManagerWriterFactory.TCP);
		return getWriterExecutor(name).register(logConfName, logHeaderConf, logManagerProperties);
	}
}
