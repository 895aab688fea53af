package com.zoho.logs.manager;

import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.manager.communication.LogChannel;
import com.zoho.logs.manager.queue.LogQueue;

import javax.net.ssl.SSLEngine;

/**
 * What a LogManager is built with: its queue (null gives each writer an in-memory queue), the
 * connection it serves, the path of logmanager.yaml, and the status of its last write (0 nothing
 * written, 1 written, 2 written and the queue's read position may be kept).
 */
public class LogManagerProperties {

	private LogQueue queue;
	private LogChannel logChannel;
	private SSLEngine sslEngine;
	private String logManagerConfPath;
	private boolean isReaderNeeded = true;
	private AgentConf agentConf;
	private String authToken;
	private String keyStoreFilePath;
	private String keyStorePassword;
	private String serviceName;
	private volatile int writeStatus;

	public LogQueue getQueue() {
		return queue;
	}

	public void setQueue(LogQueue queue) {
		this.queue = queue;
	}

	public LogChannel getLogChannel() {
		return logChannel;
	}

	public void setLogChannel(LogChannel logChannel) {
		this.logChannel = logChannel;
	}

	public void setSslEngine(SSLEngine sslEngine) {
		this.sslEngine = sslEngine;
	}

	public String getLogManagerConfPath() {
		return logManagerConfPath;
	}

	public void setLogManagerConfPath(String logManagerConfPath) {
		this.logManagerConfPath = logManagerConfPath;
	}

	public boolean isReaderNeeded() {
		return isReaderNeeded;
	}

	public void setIsReaderNeeded(boolean isReaderNeeded) {
		this.isReaderNeeded = isReaderNeeded;
	}

	public AgentConf getAgentConf() {
		return agentConf;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getKeyStoreFilePath() {
		return keyStoreFilePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void updateWriteStatus(int writeStatus) {
		this.writeStatus = writeStatus;
	}

	public int getWriteStatus() {
		return writeStatus;
	}

	@Override
	public String toString() {
		return "LogManagerProperties [queue=" + queue + ", logChannel=" + logChannel + ", logManagerConfPath="
				+ logManagerConfPath + ", isReaderNeeded=" + isReaderNeeded + "]";
	}
}
