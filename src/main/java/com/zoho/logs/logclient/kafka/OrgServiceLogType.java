/*
 * Map key of org ID, service ID and log type ID. Hash and equal use all three, so keys that differ
 * only in log type stay separate.
 */
package com.zoho.logs.logclient.kafka;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class OrgServiceLogType extends KeyBase {

  
  protected String orgID;
  protected long serviceID;
  protected long logTypeID;

  public OrgServiceLogType(String orgID, long serviceID, long logTypeID) {
    this.orgID = orgID;
    this.serviceID = serviceID;
    this.logTypeID = logTypeID;
  }

  public String getOrgID() {
    return orgID;
  }

  public long getServiceID() {
    return serviceID;
  }

  public long getLogTypeID() {
    return logTypeID;
  }

  @Override
  public String toString() {
    return "[orgID:" + orgID + ", serviceID:" + serviceID + ", logTypeID:" + logTypeID + "]";
  }

  @Override
  public int hash() {
    return HashUtil.hash(orgID, serviceID, logTypeID);
  }

  @Override
  public boolean equal(Object obj) {
    // Because of instanceof, a subclass instance can equal this key; orgID must be non-null or
    // equals throws NullPointerException.
    if (obj instanceof OrgServiceLogType) {
      OrgServiceLogType o = (OrgServiceLogType)obj;
      return (orgID.equals(o.getOrgID()) && (serviceID == o.getServiceID()) && (logTypeID == o.getLogTypeID()));
    }
    return false;
  }
}
