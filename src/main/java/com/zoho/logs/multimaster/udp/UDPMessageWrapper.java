/*
 * Carries the routing details a parser extracts from one UDP record, plus the message bytes to
 * send. SyslogWriter reads these to build the Kafka key and payload.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;

public class UDPMessageWrapper {
	private long orgID;
	private String service;
	private long logTypeID;
	private String account;
	private String ip;
	private JSONObject metaJson;
	/**
	 * The constructor does not set this field, so it stays null until setMessage is called.
	 * UDPParserManager calls setMessage with the whole message text when the parser left it null.
	 */
	private byte[] msg;
	private long serviceID;
	private int msgFormat;

	public UDPMessageWrapper(long orgID, String service, long logTypeID, String account, String ip, long serviceID,int msgFormat, JSONObject metaJson) {
		super();
		this.orgID = orgID;
		this.service = service;
		this.logTypeID = logTypeID;
		this.account = account;
		this.ip = ip;
		this.metaJson = metaJson;
		this.serviceID = serviceID;
		this.msgFormat = msgFormat;
	}

	public long getOrgID() {
		return orgID;
	}

	public String getService() {
		return service;
	}


	public long getLogTypeID() {
		return logTypeID;
	}
	
	/**
	 * Resolves the name through the shared configuration, passing orgID as its decimal string.
	 */
	public String getLogTypeString() throws Exception {
		return CommonMMOrServerConf.confObj.getLogTypeNameForID(String.valueOf(orgID), getLogTypeID());
	}

	public String getAccount() {
		return account;
	}

	public String getIP() {
		return ip;
	}

	public JSONObject getMetaJson() {
		return metaJson;
	}
	public byte[] getMessage() {
		return msg;
	}
	
	public void setMessage(byte[] msg) {
		this.msg = msg;
	}

	public long getServiceID() {
		return serviceID;
	}

	public int getMsgFormat() {
		return msgFormat;
	}
}
