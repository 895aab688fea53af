/*
 * Callback that receives a log type and its JSON message for masking.
 */
package com.zoho.logs.logclient.format;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.kafka.OrgServiceLogType;

public interface MaskingHelperInterface {
	void mask(OrgServiceLogType type, JSONObject message);
}
