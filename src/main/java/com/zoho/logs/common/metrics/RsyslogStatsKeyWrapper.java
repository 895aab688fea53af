/*
 * Key for rsyslog statistics made of IP address, service name, log type name and org details id.
 * account and version are carried along but take no part in hash or equal. Two keys differing only
 * in those fields therefore compare equal, and setVersion changes version without moving the key's
 * hash.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class RsyslogStatsKeyWrapper extends KeyBase {
	private String serviceName;
	private String logTypeName;
	private Long orgDetailsId;
	private String ipAddress;
	private String account;
	private int version;

	/**
	 * orgDetailsId arrives as a primitive and is boxed into the Long field, so it is never null
	 * here. The String fields are not checked, and equal calls equals on this key's serviceName,
	 * ipAddress and logTypeName.
	 */
	public RsyslogStatsKeyWrapper(String serviceName, String logTypeName, long orgDetailsId, String ipAddress, String account, int version) {
		this.serviceName = serviceName;
		this.logTypeName = logTypeName;
		this.orgDetailsId = orgDetailsId;
		this.ipAddress = ipAddress;
		this.account = account;
		this.version = version;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getLogTypeName() {
		return logTypeName;
	}

	public long getOrgDetailsId() {
		return orgDetailsId;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getAccount() {
		return account;
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public int hash() {
		return HashUtil.hash(new Object[] { ipAddress, serviceName, logTypeName, orgDetailsId.longValue() });
	}

	@Override
	public boolean equal(Object obj) {
		if(obj instanceof RsyslogStatsKeyWrapper) {
			RsyslogStatsKeyWrapper o = (RsyslogStatsKeyWrapper)obj;
			return this.serviceName.equals(o.serviceName) && this.ipAddress.equals(o.ipAddress) && this.logTypeName.equals(o.logTypeName) && this.orgDetailsId.equals(o.orgDetailsId);
		}
		return false;
	}
}
