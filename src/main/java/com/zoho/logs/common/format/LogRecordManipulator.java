/*
 * A message format with an empty pattern, whose registry passes masking elements through
 * unchanged.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

public class LogRecordManipulator extends ExtendedMessageFormat {

	public LogRecordManipulator() {
		super("", LogFormatTypes.getDummyFormatMap()); 
	}

}
