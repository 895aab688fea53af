/*
 * Turns the _zl_timestamp field of log data into a formatted date string in a set time zone, and
 * builds query-string text and merged message text from JSON parameter arrays. The time zone given
 * to setTimeZone is the only state, and every encode reads it. The pre- and post-formatting hooks
 * do nothing.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.TimeZone;

public class TimeFormatManipulator implements DataManipulator {

	private TimeZone timeZone = null;
	
	@Override
	public Object encodeData(String key, Object data) {

		String datainStr = String.valueOf(data);
		// The key match ignores case, and any other key returns the data unchanged. A null key
		// throws NullPointerException.
		if(key.equalsIgnoreCase("_zl_timestamp"))
		{
			DateFormat df = DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS;
			// The value must parse as a long count of epoch milliseconds, or Long.valueOf throws
			// NumberFormatException.
			data=df.format(Long.valueOf(datainStr).longValue(), getTimeZone());
		}
		return data;
	}

	@Override
	public void handlePreFormattingManipulation(MessageContext messageContext) {

	}

	@Override
	public void handlePostFormattingManipulation(MessageContext messageContext, FormatInterface format) {
	}

	@Override
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;

	}

	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}

	@Override
	public void whiteListParam(StringBuilder builder, JSONArray params) {

		// Each param that has both fields adds name=value&, so two params give a=1&b=2& with a
		// trailing ampersand.
		for (int i = 0; i < params.length(); i++) {
			JSONObject param = (JSONObject) params.get(i);
			if (param.has("param_name")) {
				builder.append(param.get("param_name")).append("=");
			}
			if (param.has("param_value")) {
				builder.append(param.get("param_value")).append("&");
			}
		}
	}

	@Override
	public void mergeMessageParam(StringBuilder builder, String message, JSONArray messageParams) {

		LogRecordManipulator lrm = new LogRecordManipulator();
		// Each message param goes into the slot named by its index, so
		// [{index:1,value:x},{index:0,value:5}] becomes [5, x]. An index at or past the array
		// length throws.
		Object[] params = new Object[messageParams.length()];
		for (int i = 0; i < messageParams.length(); i++) {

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
