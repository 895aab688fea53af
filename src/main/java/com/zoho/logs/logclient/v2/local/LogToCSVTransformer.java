/*
 * Turns a ZLMap into one CSV record: the listed fields in header order, then, when enabled, every
 * other key as key=value.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.format.CSVWriterLite;
import com.zoho.logs.common.string.StringSplitter;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.Set;

public class LogToCSVTransformer {

	private final Set<String> fieldsToLog;
	private final boolean logExtraFields;
	private final CSVWriterLite csvWriter = new CSVWriterLite();
	
	public LogToCSVTransformer(String fieldsToLog, boolean logExtraFields) {
		// Trimming drops a trailing newline on the header; the ImmutableSet keeps first-occurrence
		// order and drops repeated names.
		Iterator<String> fieldsToLogItr = StringSplitter.SPACE_SPLITTER.trimResults().split(fieldsToLog).iterator();
		this.fieldsToLog = ImmutableSet.copyOf(fieldsToLogItr);
		this.logExtraFields = logExtraFields;
	}
	
	public String transform(ZLMap log){
		for(String fieldToLog : fieldsToLog) {
			csvWriter.write(formatFieldForCSV(fieldToLog, log));
		}
		
		if(logExtraFields) {
			// For example, fields "a b" with log {a=1, c=2} give 1, -, c=2.
			for(String key : log.keys()) {
				if(fieldsToLog.contains(key) == false) {
					csvWriter.write(key + "=" + formatFieldForCSV(key, log));
				}
			}
		}
		
		return csvWriter.endRecord();
	}
	
	private static String formatFieldForCSV(String fieldName, ZLMap log) {
		if(fieldName.equals("_zl_timestamp")) {
			return formatTimestampField(log.get(fieldName));
		}
		
		return getValueAsStringForCSV(log.get(fieldName));
	}

	private static String formatTimestampField(Object value) {
		if(value != null) {
			// The value must be a Long millisecond time; a missing timestamp yields null rather
			// than "-".
			return DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format((long)value);
		}
		return null;
	}

	private static String getValueAsStringForCSV(Object val) {
		return val == null ? "-" : String.valueOf(val);
	}
}
