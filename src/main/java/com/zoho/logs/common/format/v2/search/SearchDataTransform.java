/*
 * Extends JSONMessage, so it starts with an empty JSONObject of its own, and keeps the Message
 * passed in as a separate field; populateTimeInfo has an empty body.
 */
package com.zoho.logs.common.format.v2.search;

import com.zoho.logs.common.format.v2.Message.JSONMessage;
import com.zoho.logs.common.format.v2.Message.Message;

import java.util.TimeZone;

public class SearchDataTransform 	extends JSONMessage{
	private Message message;

	public SearchDataTransform(Message message){
		this.message = message;
	}

	public void populateTimeInfo(long log_time_mills, TimeZone timeZone){
	}
}
