/*
 * Pairs a service name with a log type as a lookup key; EWMASentThrottler uses it to register and
 * find throttlers in its static map.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class ServiceLogType extends KeyBase{

private String service;
private String logType;


public ServiceLogType(String service, String logType) {
	super();
	this.service = service;
	this.logType = logType;
}
public String getService() {
	return service;
}
public String getLogType() {
	return logType;
}


@Override
public String toString() {
	return "[service:"+service+", logType:"+logType+"]";
}

@Override
public int hash() {
	return HashUtil.hash(service, logType);
}

@Override
public boolean equal(Object obj) {
	// Matches only when both strings are equal; this object's fields must be non-null or the
	// equals calls throw.
	if(obj instanceof ServiceLogType) {
		ServiceLogType o = (ServiceLogType) obj;
		return this.service.equals(o.getService()) && this.logType.equals(o.getLogType());
	}
	return false;
}

}
