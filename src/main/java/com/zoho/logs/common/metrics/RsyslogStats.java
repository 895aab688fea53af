/*
 * Defines a key for rsyslog statistics built from service, log type, organisation id and IP
 * address, with hash and equal taken from those four values; the account is stored but ignored by
 * both.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class RsyslogStats extends KeyBase{

    private String serviceName;
    private String logTypeName;
    /**
     * This is boxed so equal can use Long.equals; the constructor autoboxes the primitive
     * argument.
     */
    private Long orgDetailsId;
    private String ipAddress;
    private String account;

    public RsyslogStats(String serviceName,String logTypeName,long orgDetailsId,String ipAddress,String account){
        this.serviceName=serviceName;
        this.logTypeName=logTypeName;
        this.orgDetailsId=orgDetailsId;
        this.ipAddress = ipAddress;
        this.account = account;

    }

    public String getServiceId() {
        return this.serviceName;
    }
    public String getLogTypeId() {
        return this.logTypeName;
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


    @Override
    public int hash() {
        return HashUtil.hash(ipAddress,serviceName,logTypeName,orgDetailsId);
    }

    @Override
    public boolean equal(Object obj) {
        if (obj instanceof RsyslogStats) {
            RsyslogStats o = (RsyslogStats)obj;
            // This checks the same four fields that hash uses, so equal keys hash alike. A null
            // name, IP or log type on this side throws NullPointerException.
            return serviceName.equals(o.serviceName) && ipAddress.equals(o.ipAddress) && logTypeName.equals(o.logTypeName) && orgDetailsId.equals(o.orgDetailsId);
        } else {
            return false;
        }
    }
}
