/*
 * Supplies the log manager for UDP syslog traffic. getLogManager ignores the header it is given
 * and builds one fixed header, points the caller's properties at the configured conf path, and
 * hands both to the writer delegator. The other callbacks log the new connection, pass properties
 * through unchanged, do nothing on deregistration, and count each message's size in the message
 * metrics.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyslogConnectionProcessor implements LogConnectionProcessor{
	private static final Logger LOGGER = Logger.getLogger(SyslogConnectionProcessor.class.getName());
	protected String logmanagerconf;

	public SyslogConnectionProcessor(String logmanagerConf) {
		logmanagerconf = logmanagerConf;
	}

	@Override
	public void postLogManagerCreationOperation(LogManager logManager) {
		LOGGER.log(Level.INFO,"Established Connection from {0}", logManager.getLogHeaderConf());	
	}

	@Override
	public LogManager getLogManager(LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties)
			throws Exception {
		// The incoming header is replaced, so every UDP connection gets the same log type
		// "syslog", MIXED format and source "UDP", whatever the caller passed.
		logHeaderConf = new LogHeaderConf();
		logHeaderConf.setServiceName("DUMMY");
		logHeaderConf.setLogType("syslog");
		logHeaderConf.setAccount("DUMMY");
		logHeaderConf.setHeader("DUMMY");
		logHeaderConf.setAppIpAddress("DUMMY");
		logHeaderConf.setUniqueKey("DUMMY_DUMMY_DUMMY_syslog_DUMMY_MIXED");
		logHeaderConf.setLogFormat(FormatAPI.FORMAT.MIXED);
		logHeaderConf.setSource("UDP");
		// This sets the path on the caller's own properties object, which is then passed on to the
		// delegator.
		logManagerProperties.setLogManagerConfPath(logmanagerconf);
		return LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().handleUDPConnection(logHeaderConf.getLogType(),logHeaderConf,logManagerProperties);
	}

	@Override
	public int getDataType() {
		return 2;
	}

	@Override
	public LogManagerProperties getProperties(LogManagerProperties logManagerProperties, LogHeaderConf logHeaderConf) throws Exception {
		return logManagerProperties;
	}

	@Override
	public void deRegisterMMAPQueueLogManager(String uniqKey) throws Exception {
	}

	@Override
	public void markMessageMetrics(LogHeaderConf conf,int size) throws Exception {
		MessageMetrics.markMeter(1, size, 3);
	}

}
