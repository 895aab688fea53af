/*
 * Declares what a writer executor asks of its LogManagers: the hooks preRun and postRun,
 * registering and closing LogManagers, resetting queue meta, and looking them up by key, all
 * together, or through the separate LB and MMAP queue maps.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.manager.LogManager;

import java.util.Iterator;
import java.util.Map;

/**
 * The LogManagers one writer executor writes for.
 */
public interface LogManagerWriter {

	void preRun() throws Exception;

	void postRun();

	void registerLogManager(LogManager logManager);

	void handleClose(LogManager logManager);

	LogManager getMMAPQueueLogManager();

	Map<String, LogManager> getLBQueueLogManagerMap();

	Map<String, LogManager> getMMAPQueueLogManagerMap();

	LogManager getLogManager(String logManagerKey);

	Iterator<Map.Entry<String, LogManager>> getAllLogManagers();

	void resetQueueMeta() throws Exception;
}
