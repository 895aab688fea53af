/*
 * Provides Format subclasses for message arguments that are constructed directly rather than
 * looked up through a factory. They pass text through, pretty-print a JSON array or object with an
 * indent parsed from a modifier string, or replace the value with a redaction marker. The UI
 * variant wraps that marker in a tag that carries the argument's index. Each one ignores the
 * FieldPosition, and parsing throws UnsupportedOperationException.
 */
package com.zoho.logs.logclient.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class LogMessageFormats {

	private static final String MESSAGE_TAG_START = "[REDACT index=";
	private static final String MESSAGE_TAG_END = "]#REDACTED#[/REDACT]";
	public static final String REDACTED = "#REDACTED#";
	private static final int MAX_INDENT = 10;

	public static class DummyMessageFormat extends Format {
		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Uses obj.toString(), so a null argument throws NullPointerException instead of
			// printing "null".
			return toAppendTo.append(obj.toString());
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
	}

	public static class JSONArrayMessageFormat extends Format {
		private static final long serialVersionUID = 1L;
		private int indent;

		/**
		 * An empty modifier means indent 4; otherwise it must parse as an int
		 * (NumberFormatException if not) and values above 10 are capped, so "12" gives 10. A null
		 * modifier throws on equals.
		 */
		public JSONArrayMessageFormat(String modifier) {
			if (modifier.equals("")) {
				indent = 4;
			} else {
				indent = Integer.parseInt(modifier);
				if (indent > MAX_INDENT) {
					// cap the indent at the maximum
					indent = MAX_INDENT;
				}
			}
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {

			// A null argument throws inside the try and is caught, so it prints as "null"; any
			// parse or print failure likewise writes the raw text.
			try {
				JSONArray jsonObj;
				if (obj instanceof JSONArray) {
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

	public static class JSONObjectMessageFormat extends Format {
		private static final long serialVersionUID = 1L;
		private int indent;

		public JSONObjectMessageFormat(String modifier) {

			if (modifier.equals("")) {
				indent = 4;
			} else {
				indent = Integer.parseInt(modifier);
				if (indent > MAX_INDENT) {
					// cap the indent at the maximum
					indent = MAX_INDENT;
				}
			}
		}

		@Override

		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			
			// Only IOException falls back to the raw text; any other exception, including the
			// NullPointerException from a null argument, reaches the caller.
			try {
				JSONObject jsonObj;
				if (obj instanceof JSONObject) {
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

	public static class RedactMessageFormat extends Format {
		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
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

		public RedactUIMessageFormat(int argumentIndex) {
			this.argumentIndex = argumentIndex;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// The value is ignored; for index 2 the output is "[REDACT
			// index=2]#REDACTED#[/REDACT]".
			return toAppendTo.append(MESSAGE_TAG_START).append(argumentIndex).append(MESSAGE_TAG_END);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
	}

}
