/*
 * Adds the TLS settings to the socket writer settings: auth token, key store path and password,
 * compression and domain suffix, all read from the writerParams map. Values already present in the
 * writer params take priority, and the constructor fills in only the missing ones from
 * LogManagerProperties.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;

import java.util.Map;

public class SSLSocketWriterConf extends SocketWriterConf {

	public SSLSocketWriterConf(LogManager logManager, Map params) {
		super(logManager, params);
		LogManagerProperties logManagerProperties = logManager.getLogManagerProperties();
		setAuthToken(logManagerProperties.getAuthToken());
		setKeyStoreFilePath(logManagerProperties.getKeyStoreFilePath());
		setKeyStorePassword(logManagerProperties.getKeyStorePassword());
	}
 
	private void setAuthToken(String authToken){
		// The auth token is filled in only when it is null, whereas the key store fields are also
		// filled in when they are empty.
		if(getAuthToken() == null){
			writerParams.put("authtoken", authToken);
		}
	}
	
	public String getAuthToken(){
		return (String) writerParams.get("authtoken");
	}
	
	public String getKeyStoreFilePath() {
		return (String) writerParams.get("keystore_filepath");
	}
	
	public String getKeyStorePassword() {
		return (String) writerParams.get("keystore_password");
	}
	
	private void setKeyStoreFilePath(String keyStoreFilePath) {
		if(StringUtil.isEmpty(getKeyStoreFilePath())){
			writerParams.put("keystore_filepath", keyStoreFilePath);
		}
	}
	
	private void setKeyStorePassword(String keyStorePassword) {
		if(StringUtil.isEmpty(getKeyStorePassword())){
			writerParams.put("keystore_password", keyStorePassword);
		}
	}

	/**
	 * "compression": records are zipped in batches before they are sent.
	 */
	public boolean isCompressionNeeded() {
		// Compression is off when the key is not given.
		return StringUtil.isTrue(writerParams, "compression", false);
	}

	@Override
	public String getDomainSuffix() {
		String domainSuffix = null;
		if (writerParams.containsKey("domain_suffix")) {
			domainSuffix = (String) writerParams.get("domain_suffix");
		}
		// Returns an empty string, never null, when no suffix is set or it maps to null.
		if (domainSuffix == null) {
			domainSuffix = "";
		}
		return domainSuffix;
	}

}
