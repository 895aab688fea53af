/*
 * Keeps one daemon thread polling every registered LogManager. READERS maps each response reader's
 * selector to its LogManager: addSocketReader puts an entry and starts the thread on its first
 * call, and removeSocketReader drops the entry by selector. The loop calls read on each LogManager
 * in turn, then sleeps 100 ms.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.reader.SocketResponseReader;

import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One thread that takes the responses the log server sends on the socket writers' connections.
 */
public class LogManagerSocketReader extends Thread {

	private static final Logger LOGGER = Logger.getLogger(LogManagerSocketReader.class.getName());
	/**
	 * Concurrent, so run can iterate while other threads add or remove entries; adding again with
	 * the same selector replaces its LogManager.
	 */
	private static final Map<Selector, LogManager> READERS = new ConcurrentHashMap<>();
	private static LogManagerSocketReader instance;

	private LogManagerSocketReader() {
		super("LogManagerSocketReader");
		setDaemon(true);
	}

	/**
	 * Synchronized so concurrent first calls start one thread only.
	 */
	public static synchronized void addSocketReader(SocketResponseReader responseReader, LogManager logManager) {
		READERS.put(responseReader.getSelector(), logManager);
		if (instance == null) {
			instance = new LogManagerSocketReader();
			instance.start();
		}
	}

	/**
	 * A null check is needed because ConcurrentHashMap.remove(null) throws NullPointerException.
	 */
	public static void removeSocketReader(Selector selector) {
		if (selector != null) {
			READERS.remove(selector);
		}
	}

	@Override
	public void run() {
		while (true) {
			for (LogManager logManager : READERS.values()) {
				try {
					logManager.read();
				} catch (Exception e) {
					// A failure in one LogManager is logged and the loop goes on to the rest.
					LOGGER.log(Level.INFO, "Unable to read the response for " + logManager, e);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread.
				return;
			}
		}
	}
}
