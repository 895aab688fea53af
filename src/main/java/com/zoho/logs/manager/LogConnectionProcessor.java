package com.zoho.logs.manager;

/**
 * What a listening port does with its connections: which LogManager takes their records and how
 * the records are framed (getDataType: 1 TCP, 2 UDP, 3 syslog over TCP, 4 websocket).
 */
public interface LogConnectionProcessor {

	void postLogManagerCreationOperation(LogManager logManager) throws Exception;

	LogManager getLogManager(LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception;

	int getDataType();

	LogManagerProperties getProperties(LogManagerProperties logManagerProperties, LogHeaderConf logHeaderConf) throws Exception;

	void deRegisterMMAPQueueLogManager(String uniqKey) throws Exception;

	void markMessageMetrics(LogHeaderConf conf, int size) throws Exception;
}
