package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.shaded.com.google.common.base.Charsets;
import com.zoho.logs.shaded.com.google.common.hash.HashFunction;
import com.zoho.logs.shaded.com.google.common.hash.Hasher;
import com.zoho.logs.shaded.com.google.common.hash.Hashing;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LogFormatTypes {

	private static final String XXXXXX = "XXXXXX";
	public static final int ENCRYPT_FORMAT = 1;
	public static final int OBFUSCATE_FORMAT = 2;
	public static final int HASH_FORMAT = 3;
	public static final String REDACTED = "#REDACTED#";
	public static final String MASKED = "#MASKED#";

	/**
	 * One SHA-256 function is shared by all calls. generateHash takes a new Hasher each time, so
	 * no per-call state lives in this field.
	 */
	public static HashFunction hf;
	static {
		hf = Hashing.sha256();
	}

	public static Map<String, ? extends com.zoho.logs.shaded.org.apache.commons.text.FormatFactory> getFormatMap() {
		// Each call builds a new map, so a caller can add or replace entries without affecting
		// other callers.
		final Map<String, com.zoho.logs.shaded.org.apache.commons.text.FormatFactory> reg = new HashMap<String, com.zoho.logs.shaded.org.apache.commons.text.FormatFactory>() { 
			{
				put("#", new HashFormatFactory());
				put("e", new EncryptFormatFactory());
				put("x", new ObfuscateFormatFactory());
				put("json", new JSONObjectFormatFactory());
				put("jsonarr", new JSONArrayFormatFactory());
			}
		};
		return  reg;
	}

	public static Map<String, ? extends com.zoho.logs.shaded.org.apache.commons.text.FormatFactory> getRedactFormatMap() {
		final Map<String, com.zoho.logs.shaded.org.apache.commons.text.FormatFactory> reg = new HashMap<String, com.zoho.logs.shaded.org.apache.commons.text.FormatFactory>() { 
			{
				put("#", new HashFormatFactory());
				// The same as getFormatMap, except that "e" values are replaced by the fixed
				// REDACTED text.
				put("e", new RedactFormatFactory());
				put("x", new ObfuscateFormatFactory());
				put("json", new JSONObjectFormatFactory());
				put("jsonarr", new JSONArrayFormatFactory());
			}
		};
		return  reg;
	}

	public static Map<String, ? extends com.zoho.logs.shaded.org.apache.commons.text.FormatFactory> getDummyFormatMap() {
		// One factory, and so one pass-through Format, serves all three masking keys. The JSON
		// keys keep their pretty-printing.
		final DummyFormatFactory dummyFormat = new DummyFormatFactory();
	    final Map<String, com.zoho.logs.shaded.org.apache.commons.text.FormatFactory> reg = new HashMap<String, com.zoho.logs.shaded.org.apache.commons.text.FormatFactory>() { 
			{
				put("#", dummyFormat);
				put("e", dummyFormat);
				put("x", dummyFormat);
				put("json", new JSONObjectFormatFactory());
				put("jsonarr", new JSONArrayFormatFactory());
			}
		};
		return  reg;
	}

	/**
	 * Returns the SHA-256 digest of the UTF-8 bytes as the HashCode's hex string, which is 64
	 * characters long. Equal inputs always give equal outputs.
	 */
	public static String generateHash(String obj) {
		Hasher hc = hf.newHasher();
		hc.putString(obj, Charsets.UTF_8);
		return hc.hash().toString();
	}

	/**
	 * Inputs of 6 or more characters keep their length. From 12 characters up, the first and last
	 * three show, so "abcdefghijkl" becomes "abcXXXXXXjkl". From 6 to 11 characters, only the
	 * first and last show, so "abcdefg" becomes "aXXXXXg". Anything shorter becomes the fixed
	 * six-X string, which also hides the real length.
	 */
	public static String obfuscateString(String obj) {
		int length = obj.length();
		if(length >= 12) {
			StringBuilder sb = new StringBuilder();
			sb.append(obj, 0, 3);
			for(int i = 0; i < (length - 6); i++) {
				sb.append('X');
			}
			sb.append(obj, length - 3, length);
			return sb.toString();
		}
		if(length >= 6) {
			StringBuilder sb = new StringBuilder();
			sb.append(obj, 0, 1);
			for(int i = 0; i < (length - 2); i++) {
				sb.append('X');
			}
			sb.append(obj, length - 1, length);
			return sb.toString();
		} else {
			return XXXXXX;
		}
	}

    public static String getEncryptedText(String obj) {
		return obj;
	}

    /**
     * Ignores the input entirely, so every value formats to the same marker.
     */
    public static String redactString(String obj) {
		return REDACTED;
	}

	private static class HashFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		/**
		 * A single instance serves every lookup, since the Format keeps no state between calls.
		 */
		private static final Format HASH_INSTANCE = new HashFormat();
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return HASH_INSTANCE;
		}
		
	}
	
	private static class EncryptFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		private static final Format ENCRYPT_INSTANCE = new EncryptFormat();
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return ENCRYPT_INSTANCE;
		}
		
	}
	
	private static class ObfuscateFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		private static final Format OBFUSCATE_INSTANCE = new ObfuscateFormat();
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return OBFUSCATE_INSTANCE;
		}
		
	}
	
	private static class RedactFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		private static final Format REDACT_INSTANCE = new RedactFormat();
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return REDACT_INSTANCE;
		}
		
	}
	
	private static class JSONObjectFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		private static final Format JSON_INSTANCE = new JSONObjectFormat();
		/**
		 * Caps the indent argument, so a pattern cannot ask for more than ten spaces per level.
		 */
		private static final int MAX_INDENT = 10;
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			// A missing or non-integer argument gives the shared default with indent 4. An
			// argument of "2" gives indent 2, and "25" is capped to 10.
			if(arguments == null) {
				return JSON_INSTANCE;
			}
			if(NumberUtil.isInt(arguments)) {
				int indent = Integer.parseInt(arguments);
				if(indent > MAX_INDENT) {
					return new JSONObjectFormat(MAX_INDENT);
				} else {
					return new JSONObjectFormat(indent);
				}
			}
			return JSON_INSTANCE;
		}
		
	}
	
	private static class JSONArrayFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		/**
		 * Works like the JSON object factory, with the same cap and default, but for arrays.
		 */
		private static final Format JSON_INSTANCE = new JSONArrayFormat();
		private static final int MAX_INDENT = 10;
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			if(arguments == null) {
				return JSON_INSTANCE;
			}
			if(NumberUtil.isInt(arguments)) {
				int indent = Integer.parseInt(arguments);
				if(indent > MAX_INDENT) {
					return new JSONArrayFormat(MAX_INDENT);
				} else {
					return new JSONArrayFormat(indent);
				}
			}
			return JSON_INSTANCE;
		}
		
	}

	private static class DummyFormatFactory implements com.zoho.logs.shaded.org.apache.commons.text.FormatFactory {

		private static final Format DUMMY_INSTANCE = new DummyFormat();
		
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return DUMMY_INSTANCE;
		}
		
	}
	
	public static class HashFormat extends Format {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// String.valueOf turns null into "null", so a null argument hashes the text "null".
			return toAppendTo.append(LogFormatTypes.generateHash(String.valueOf(obj)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}

	public static class EncryptFormat extends Format {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(LogFormatTypes.getEncryptedText(String.valueOf(obj)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}

	}

	public static class ObfuscateFormat extends Format {

		private static final long serialVersionUID = 1L;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// A null argument becomes "null", which is four characters, so it formats as the six-X
			// string.
			return toAppendTo.append(LogFormatTypes.obfuscateString(String.valueOf(obj)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}

	public static class RedactFormat extends Format {

		private static final long serialVersionUID = 1L;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(LogFormatTypes.redactString(String.valueOf(obj)) );
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}

	public static class JSONObjectFormat extends Format {

		private static final long serialVersionUID = 1L;
		public JSONObjectFormat(int indent) {
			this.indent = indent;
		}
		public JSONObjectFormat() {
		}

		/**
		 * The indent used when the format is built without an argument.
		 */
		int indent = 4;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// A null argument prints as "null".
			if(obj == null) {
				return toAppendTo.append(String.valueOf(obj));
			}
			// Values that are not already a JSONObject are parsed from their toString. If parsing
			// or printing throws, the raw text is appended instead, so non-JSON values pass
			// through unchanged.
			try {
				JSONObject jsonObj;
				if(obj instanceof JSONObject) {
					jsonObj = (JSONObject) obj;
				} else {
					jsonObj = new JSONObject(obj.toString());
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

	public static class JSONArrayFormat extends Format {

		private static final long serialVersionUID = 1L;
		public JSONArrayFormat(int indent) {
			this.indent = indent;
		}
		public JSONArrayFormat() {
		}

		int indent = 4;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			if(obj == null) {
				return toAppendTo.append(String.valueOf(obj));
			}
			// Uses the same fallback as JSONObjectFormat: text that does not parse as a JSON array
			// is appended as it is.
			try {
				JSONArray jsonArray;
				if(obj instanceof JSONArray) {
					jsonArray = (JSONArray) obj;
				} else {
					jsonArray = new JSONArray(obj.toString());
				}
				return toAppendTo.append(jsonArray.toString(indent));
			} catch (Exception e) {
				return toAppendTo.append(String.valueOf(obj));
			}
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
		
	}

	private static class DummyFormat extends Format {

		private static final long serialVersionUID = 1L;
		
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Writes the value as plain text, with null as "null", so the dummy registry leaves
			// masked fields readable.
			return toAppendTo.append(String.valueOf(obj));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}

	}

}
