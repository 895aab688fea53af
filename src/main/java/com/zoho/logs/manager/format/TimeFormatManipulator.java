/*
 * Implements the manipulator hooks with both formatting callbacks left empty. encodeData rewrites
 * only the "_zl_timestamp" value, parsing it as a long and formatting it with DateTimeFormat in
 * the zone given to setTimeZone. The other two methods append to the caller's builder: one writes
 * name=value pairs, the other fills a message pattern with indexed values.
 */
package com.zoho.logs.manager.format;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.format.FormatInterface;
import com.zoho.logs.logclient.format.MessageContext;

import java.util.TimeZone;

public class TimeFormatManipulator implements DataManipulator 
{
	private TimeZone timeZone = null;

	@Override
	public Object encodeData(String key, Object data) {
		String datainStr = String.valueOf(data);
		// The key must be non-null because equalsIgnoreCase is called on it; values for other keys
		// are returned unchanged, and a non-numeric timestamp throws NumberFormatException from
		// Long.valueOf.
		if(key.equalsIgnoreCase("_zl_timestamp")) {
			data = DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(Long.valueOf(datainStr), getTimeZone());
		}
		return data;
	}

	@Override
	public void handlePostFormattingManipulation(MessageContext messageContext, FormatInterface fmt) {
		// no implementation
	}

	@Override
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	@Override
	public void handlePreFormattingManipulation(MessageContext messageContext) {
		// no implementation
	}

	@Override
	public void whiteListParam(StringBuilder builder, JSONArray listParams) {
		// Each entry must be a JSONObject or the cast fails;
		// [{param_name:a,param_value:1},{param_name:b}] appends "a=1&b=", and a trailing "&" is
		// left after the last complete pair.
		for(int i = 0; i < listParams.length(); i++) {
			JSONObject listParam = (JSONObject) listParams.get(i);
			if(listParam.has("param_name")) {
				builder.append(listParam.get("param_name")).append("=");
			}
			if(listParam.has("param_value")) {
				builder.append(listParam.get("param_value")).append("&");
			}
		}
	}

	@Override
	public void mergeMessageParam(StringBuilder builder, String message, JSONArray messageParams) {
		// A new formatter is created for every call because applyPattern replaces the pattern held
		// inside the instance.
		LogRecordManipulator lrm = new LogRecordManipulator();
		Object[] params = new Object[messageParams.length()];
		// Each "index" must be below the number of entries or the array store throws; entries
		// without "value" leave a null slot. For "user {0} did {1}" with
		// [{index:1,value:"x"},{index:0,value:"u"}] the builder gets "user u did x " with a
		// trailing space.
		for(int i =0; i < messageParams.length(); i++) {
			if (messageParams.getJSONObject(i).has("value")) {
				params[messageParams.getJSONObject(i).getInt("index")] = messageParams.getJSONObject(i).get("value");
			}
		}
		lrm.applyPattern(message);
		String result = lrm.format(params);
		builder.append(result);
		builder.append(" ");
	}
}
