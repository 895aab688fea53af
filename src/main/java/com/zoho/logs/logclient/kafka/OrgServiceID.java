/*
 * Map key pairing an org ID with a service ID, supplying KeyBase's hash and equal from both parts.
 */
package com.zoho.logs.logclient.kafka;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class OrgServiceID extends KeyBase {

    private String orgID;
    private long serviceID;

    public OrgServiceID(String orgID, long serviceID) {
	this.orgID = orgID;
	this.serviceID = serviceID;
    }

    public String getOrgID() {
	return orgID;
    }

    public long getServiceID() {
	return serviceID;
    }

    @Override
    public int hash() {
	return HashUtil.hash(orgID, serviceID);
    }

    @Override
    public boolean equal(Object obj) {
	// Instances of other classes, including OrgServiceLogType, never match; a null orgID on this
	// side throws NullPointerException.
	if (obj instanceof OrgServiceID) {
	    OrgServiceID o = (OrgServiceID) obj;
	    return (orgID.equals(o.getOrgID()) && (serviceID == o.getServiceID()));
	}
	return false;
    }

    @Override
    public String toString() {
	return "[orgID:" + orgID + ", serviceID:" + serviceID + "]";
    }

}
