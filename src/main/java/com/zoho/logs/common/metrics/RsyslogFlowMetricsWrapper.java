/*
 * Composite key made of service name, log type name and org details id. hash and equal both use
 * exactly these three fields, so keys that compare equal also hash alike.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class RsyslogFlowMetricsWrapper extends KeyBase {
	private String serviceName;
	private String logTypeName;
	private Long orgDetailsId;

	public RsyslogFlowMetricsWrapper(String serviceName, String logTypeName, Long orgDetailsId) {
		this.serviceName = serviceName;
		this.logTypeName = logTypeName;
		this.orgDetailsId = orgDetailsId;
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

	@Override
	public int hash() {
		// orgDetailsId must be non-null, because longValue() here and equals() in equal would
		// throw NullPointerException on it. The same applies to this key's serviceName and
		// logTypeName in equal.
		return HashUtil.hash(new Object[] { serviceName, logTypeName, orgDetailsId.longValue() });
	}

	@Override
	public boolean equal(Object obj) {
		if(obj instanceof RsyslogFlowMetricsWrapper) {
			RsyslogFlowMetricsWrapper o = (RsyslogFlowMetricsWrapper)obj;
			return this.serviceName.equals(o.serviceName) && this.logTypeName.equals(o.logTypeName) && this.orgDetailsId.equals(o.orgDetailsId);
		}
		return false;
	}
}
