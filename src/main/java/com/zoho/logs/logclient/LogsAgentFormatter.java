/*
 * Message formatter that starts with an empty pattern and knows the custom format types from
 * LogFormatTypes.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.format.LogFormatTypes;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

public class LogsAgentFormatter extends ExtendedMessageFormat {
	
	public LogsAgentFormatter() {
		super("", LogFormatTypes.getFormatMap());
	}

}
