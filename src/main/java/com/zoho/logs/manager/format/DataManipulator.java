/*
 * Contract for per-record formatting hooks: callbacks run before and after a MessageContext is
 * formatted, a per-key value encoder that uses a settable time zone, and two helpers that append
 * whitelisted parameters or a merged message to a caller's StringBuilder.
 */
package com.zoho.logs.manager.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.logclient.format.FormatInterface;
import com.zoho.logs.logclient.format.MessageContext;

import java.util.TimeZone;

public interface DataManipulator {
    public void handlePreFormattingManipulation(MessageContext messageContext) throws Exception;
    public void handlePostFormattingManipulation(MessageContext messageContext, FormatInterface fmt) throws Exception;
    public Object encodeData(String key, Object data) throws Exception;

    public void setTimeZone(TimeZone tz);

    void whiteListParam(StringBuilder builder, JSONArray listParams);

    void mergeMessageParam(StringBuilder builder, String message, JSONArray dequeParams);
}
