/*
 * Keeps one LogManager's writer chains and starts each chain's writer as the chain is added; a
 * volatile flag, once set, stays set and tells readers to stop writing.
 */
package com.zoho.logs.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The writer chains of one LogManager.
 */
public class LogWriterHandler {

	/**
	 * Copy-on-write, so the list can be iterated while chains are being added.
	 */
	private final List<LogWriterRegistry> logWriterRegistryList = new CopyOnWriteArrayList<>();
	private volatile boolean stopWriting;

	void addLogWriterRegistry(LogWriterRegistry registry) throws Exception {
		logWriterRegistryList.add(registry);
		LogWriterHandlerUtil.startWriter(this, registry);
	}

	public List<LogWriterRegistry> getLogWriterRegistryList() {
		return logWriterRegistryList;
	}

	public boolean isStopWriting() {
		return stopWriting;
	}

	void setStopWriting() {
		stopWriting = true;
	}
}
