/*
 * Composite key built from an org ID string plus numeric service and log-type IDs. The fields are
 * set only in the constructor, and the class supplies its own hash and equality through KeyBase
 * overrides.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class OrgServiceLogType extends KeyBase {
    
    private String orgID;
    private long serviceID;
    private long logTypeID;
    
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
        // Combines exactly the three fields that equal() compares.
        return HashUtil.hash(orgID, serviceID, logTypeID);
    }
    
    @Override
    public boolean equal(Object obj) {
        if (obj instanceof OrgServiceLogType) {
            OrgServiceLogType o = (OrgServiceLogType) obj;
            // The check calls equals on this key's orgID, so that orgID must be non-null here. A
            // null orgID on the other key just gives false.
            return orgID.equals(o.getOrgID()) && serviceID == o.getServiceID() && logTypeID == o.getLogTypeID();
        }
        return false;
    }
}
