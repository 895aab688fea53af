/*
 * Formats each java.util.logging record twice: once as a JSON object forwarded over UDP through a
 * LogAPI, and once as text through the parent formatter. The static init reads the UDP service,
 * host, port and org ID from AgentConf and marks the class ready. Until that succeeds, records
 * wait in a shared bounded queue and init is retried on every record. Once ready, write drains the
 * queue before sending the current record, so buffered records go out first. The queue, api,
 * service and inited are static, so every instance shares them.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.logger.ApplicationLogHandler;
import com.zoho.logs.logclient.logger.LogAPI;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.LogRecord;

public class LogServerSyslogFormatter extends LogServerFormatter {

	private static final int MAX_QUEUE_LIMIT = 1000;
	
	/**
	 * Bounded at 1000 so records arriving before init succeeds cannot pile up without limit; offer
	 * silently drops a record once the queue is full.
	 */
	private static final LinkedBlockingQueue<JSONObject> QUEUE = new LinkedBlockingQueue<JSONObject>(MAX_QUEUE_LIMIT);

	private static boolean inited = false;

	private static String service;

	private static LogAPI api = null;
	
	private int messageCount = 0;
	
	public LogServerSyslogFormatter() {
		init();
	}

	private static void init() {
		try {
			if (service == null) {
				service = AgentConf.globalConf.getUDPServiceName();
			}
			// Stays uninitialised unless syslog data is loaded for the service or the node is
			// multi-master; an exception here also leaves inited false, so the next record
			// retries.
			if (!AgentConf.globalConf.isSysLogDataLoaded(service) && !CommonUtil.isMultiMaster()) {
				return;
			}
			api = new LogAPI(AgentConf.globalConf.getUDPHost(service), AgentConf.globalConf.getUDPPort(service),
					AgentConf.globalConf.getOrgID());
			inited = true;
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * The parameters are merged into the message and then cleared, so the JSON and the text output
	 * both carry the finished message.
	 */
	public synchronized String format(LogRecord record) {
		String formattedMsg = LogClientUtil.format(record.getMessage(), record.getParameters());
		record.setMessage(formattedMsg);
		record.setParameters(null);
		JSONObject json = getAsJson(record,record.getThrown());
		write(json);
		return super.format(record);
	}
	
	private void write(JSONObject json) {
		if (inited) {
			while (!QUEUE.isEmpty()) {
				JSONObject queuedMsg = QUEUE.poll();
				sendPacket(queuedMsg);
			}
			sendPacket(json);
		}
		else {
			// buffer until the forwarder can be set up
			QUEUE.offer(json);
			init();
		}
	}
	private void sendPacket(JSONObject json) {
		try {
			if(api != null) {
				messageCount++;
				// On every 500th packet sent by this instance, the forwarder's host and port are
				// compared with the current configuration, and init rebuilds the LogAPI if either
				// one differs.
				if(messageCount >= 500) {
					messageCount = 0;
					// re-create the forwarder when the configured host or port has changed
					if(!api.getForwarder().host.equals(AgentConf.globalConf.getUDPHost(service)) || api.getForwarder().port != AgentConf.globalConf.getUDPPort(service)) {
						init();
					}
				}
				api.log("application", service, json, AgentConf.globalConf.getFormat());
			}
			else {
				return;
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Each of the three field groups has its own try, so a failure keeps the fields already put
	 * and lets later groups run; the result may be partial but is never null.
	 */
	public JSONObject getAsJson(LogRecord lc, Throwable throwable) {
		JSONObject appMsg = new JSONObject();
		try {

			appMsg.put("_zl_host", CommonUtil.getHostIpAddress());
			appMsg.put("account", AgentConf.getAccount());
			appMsg.put("war_name", ApplicationLogHandler.getWarName());
		}
		catch(Exception e) {
			
		}
		try {
			appMsg.put("zuid", LogClientThreadLocal.getZUID());

			String ticket = LogClientThreadLocal.getTicket();
			appMsg.put("ticket_digest", (ticket));
			String reqID = LogClientThreadLocal.getRequestID();
			if(reqID != null) {
				appMsg.put("req_id", (reqID));
			}
		}
		catch(Exception e) {
			
		}
		try {
			appMsg.put("thread_id", Thread.currentThread().getId());
			appMsg.put("class_name", lc.getSourceClassName());
			appMsg.put("method", lc.getSourceMethodName());
			appMsg.put("level", lc.getLevel().getName());
			appMsg.put("_zl_timestamp", lc.getMillis());
			
			String message = lc.getMessage();
			if (message != null)
				appMsg.put("message", (message));
			if (throwable != null) {
				appMsg.put("throwable", (getThrowable(throwable)));
				
			}
		}
		catch(Exception e) {
			
		}
		return appMsg;
	}

	private static String getThrowable(Throwable t) {
		return Throwables.getStackTraceAsString(t);
	}
	
}
