package com.zoho.logs.common.format.v2;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.kafka.OrgServiceLogType;

/**
 * mask returns nothing, so its effect is only the change made to message.
 */
public interface MaskingHelperInterface {

    /**
     * Masks the given json Object according to the log type it belongs to
     */
    void mask(OrgServiceLogType logType, JSONObject message);
}
