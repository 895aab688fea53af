/*
 * Sets up the log manager's writer factory once, choosing its kind from a YAML file on the
 * classpath. initWriterExecutorSettings is the entry point. It does nothing if the shared
 * delegator already has a factory. Otherwise it loads the config into the static map and reads two
 * keys from it, each with a default.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.logger.ApplicationLogHandler;
import com.zoho.logs.manager.executor.DedicatedExecutorLMWriterFactoryImpl;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterFactory;
import com.zoho.logs.manager.executor.RoundRobinBasedLMWriterFactoryImpl;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogClientExecutorUtil {
	
	/**
	 * Holds the parsed config after init. Only the two getters read it, so it must be loaded
	 * before they are called.
	 */
	private static Map prop;
	private static final Logger LOGGER = Logger.getLogger(LogClientExecutorUtil.class.getName());


	private static void init(){
		try {
			prop = IOUtil.parseYAML(ApplicationLogHandler.class.getResourceAsStream("/conf/logmanagerconf.yaml"));
			LOGGER.log(Level.INFO,"Initialized LogClientExecutorUtil Yaml File:{0},",prop);
			prop = Collections.unmodifiableMap(prop);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to load LogClientExecutorUtil file, {0}",e);
			// An empty map here makes both getters fall back to their defaults: executor type 1
			// with 10 threads.
			prop = Collections.emptyMap();
		}

	}
	
	private static int getWriterExecutorType() {
		return (int) prop.getOrDefault("writer_executor_type", 1);
	}

	private static int getNumOfWriterThreads() {
		return (int) prop.getOrDefault("no_of_writer_threads", 10);
	}

	/* This method will initialise the Executor setting for Log Manager */
	public static void initWriterExecutorSettings() {
		LogManagerWriterDelegator writerDelegator = LogManagerWriterDelegator.getLogAgentWriterDelegatorInstance();
		if (writerDelegator.getWriterFactory() != null) {
			// A factory that is already set means setup ran before; returning here keeps the
			// config from being reloaded and the factory from being replaced.
			return;
		}
		init();
		LogManagerWriterFactory writerFactory;
		if (getWriterExecutorType() == 1) {
			writerFactory = new RoundRobinBasedLMWriterFactoryImpl(0, getNumOfWriterThreads(), writerDelegator);
			LOGGER.log(Level.INFO, "Executor Type: 1");
			LOGGER.log(Level.INFO, "Using {0} for Writer Server.", RoundRobinBasedLMWriterFactoryImpl.class);
			writerDelegator.init(writerFactory);
		} else {
			writerFactory = new DedicatedExecutorLMWriterFactoryImpl(writerDelegator);
			LOGGER.log(Level.INFO, "Executor Type: 2");
			LOGGER.log(Level.INFO, "Using {0} for Writer Server.", DedicatedExecutorLMWriterFactoryImpl.class);
			writerDelegator.init(writerFactory);
		}
	}
}
