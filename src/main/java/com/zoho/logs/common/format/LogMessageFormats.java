/*
 * Provides Format classes for message patterns. Two replace an argument with a redaction marker,
 * two pretty-print JSON objects or arrays, and one writes the value's toString. The JSON classes
 * take their indent from a modifier string, which defaults to 4 and is capped at MAX_INDENT. None
 * of them parse: parseObject always throws.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class LogMessageFormats {
	public static final String REDACTED = "#REDACTED#";
	/**
	 * The UI marker wraps the fixed text in tags that name the argument. For example, index 3
	 * gives "[REDACT index=3]#REDACTED#[/REDACT]".
	 */
	private final static String MESSAGE_TAG_START = "[REDACT index=";
	private final static String MESSAGE_TAG_END = "]" + REDACTED + "[/REDACT]";
	
	public static class RedactMessageFormat extends Format {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Drops the argument entirely, so every value, null included, prints as the marker.
			return toAppendTo.append(REDACTED);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public static class RedactUIMessageFormat extends Format {

		private static final long serialVersionUID = 1L;
		private int argumentIndex;

		/**
		 * The index is fixed when the object is built, so each argument position needs its own
		 * instance.
		 */
		public RedactUIMessageFormat(int argumentIndex) {
			this.argumentIndex=argumentIndex;
		}
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(MESSAGE_TAG_START).append(argumentIndex).append(MESSAGE_TAG_END);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public static class JSONObjectMessageFormat extends Format {

		private static final long serialVersionUID = 1L;
		/**
		 * An empty modifier means indent 4, "2" gives 2, and "15" is capped to 10. A non-numeric
		 * modifier makes Integer.parseInt throw NumberFormatException from the constructor.
		 */
		public JSONObjectMessageFormat(String modifier) {
			if(modifier.equals("")) {
				indent = 4;
			} else {
				indent = Integer.parseInt(modifier);
				if(indent>MAX_INDENT) {
					indent = MAX_INDENT;
				}
			}
		}

		private int indent;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Only an IOException falls back to the raw text. Any other exception thrown while
			// parsing leaves this method.
			try {
				JSONObject jsonObj;
				if(obj instanceof JSONObject) {
					jsonObj = (JSONObject) obj;
				} else {
					jsonObj = new JSONObject(obj.toString());
				}
				return toAppendTo.append(jsonObj.toString(indent));
			} catch (IOException e) {
				return toAppendTo.append(String.valueOf(obj));
			}
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}

	public static class DummyMessageFormat extends Format {

		private static final long serialVersionUID = 1L;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(obj.toString());
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public static class JSONArrayMessageFormat extends Format {
		
		private static final long serialVersionUID = 1L;
		/**
		 * Follows the same modifier rules as JSONObjectMessageFormat.
		 */
		public JSONArrayMessageFormat(String modifier) {
			if(modifier.equals("")) {
				indent = 4;
			} else {
				indent = Integer.parseInt(modifier);
				if(indent>MAX_INDENT) {
					indent = MAX_INDENT;
				}
			}
		}
		
		private int indent;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Unlike the object variant, any exception here falls back to the value's
			// String.valueOf text.
			try {	
				JSONArray jsonObj;
				if(obj instanceof JSONArray) {
					jsonObj = (JSONArray) obj;
				} else {
					jsonObj = new JSONArray(obj.toString());
				}
				return toAppendTo.append(jsonObj.toString(indent));
			} catch (Exception e) {
			return toAppendTo.append(String.valueOf(obj));
		}
	}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * The shared indent cap for both JSON message formats.
	 */
	private static final int MAX_INDENT = 10;

}
