package com.zoho.logs.logclient.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.shaded.com.google.common.base.Charsets;
import com.zoho.logs.shaded.com.google.common.hash.HashFunction;
import com.zoho.logs.shaded.com.google.common.hash.Hasher;
import com.zoho.logs.shaded.com.google.common.hash.Hashing;
import com.zoho.logs.shaded.org.apache.commons.text.FormatFactory;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LogFormatTypes {

	private static final String XXXXXX = "XXXXXX";
	private static final String X = "X";
	public static final int ENCRYPT_FORMAT = 1; 
	public static final int OBFUSCATE_FORMAT = 2;
	public static final int HASH_FORMAT = 3;
	public static final String REDACTED = "#REDACTED#";
	public static final String MASKED = "#MASKED#";
	public static final String BLOCKED = "#BLOCKED#";
	//Upper bound for the pretty-print indent of JSON values
	private static final int JSON_MAX_INDENT = 10; 
	/**
	 * SHA-256 hash function shared by every generateHash call.
	 */
	public static HashFunction hf = Hashing.sha256();
	
	/**
	 * Each call builds a new map; the factories inside hold shared Format instances, so output for
	 * a given key is the same across maps.
	 */
	public static Map<String, ? extends FormatFactory> getFormatMap() {
		Map<String,? extends FormatFactory> reg =
				new HashMap<String, FormatFactory>() {
			{
				put("#",new HashFormatFactory());
				put("e",new EncryptFormatFactory());
				put("x",new ObfuscateFormatFactory());
				put("json",new JSONObjectFormatFactory());
				put("jsonarr",new JSONArrayFormatFactory());
			}
		};
		return reg;
	}
	
	/**
	 * Same as getFormatMap except that "e" produces the redaction marker instead of EncryptFormat
	 * output.
	 */
	public static Map<String, ? extends FormatFactory> getRedactFormatMap() {
		Map<String,? extends FormatFactory> reg =
				new HashMap<String, FormatFactory>() {
						{
							put("#",new HashFormatFactory());
							put("e",new RedactFormatFactory());
							put("x",new ObfuscateFormatFactory());
							put("json",new JSONObjectFormatFactory());
							put("jsonarr",new JSONArrayFormatFactory());
						}
		};
		return reg;
	}
	
	
	/**
	 * One dummy factory serves all three sensitive keys, so formatted text shows the raw values
	 * while JSON keys still pretty-print.
	 */
	public static Map<String, ? extends FormatFactory> getDummyFormatMap() {
		DummyFormatFactory dummyFormat = new DummyFormatFactory();
		Map<String,? extends FormatFactory> reg =
				new HashMap<String, FormatFactory>() {
					{
						put("#",dummyFormat);
						put("e",dummyFormat);
						put("x",dummyFormat);
						put("json",new JSONObjectFormatFactory());
						put("jsonarr",new JSONArrayFormatFactory());
					}
				};
				return reg;
		}
	
	/**
	 * Hashes the UTF-8 bytes with SHA-256 and returns Guava's hex rendering, 64 lowercase hex
	 * characters.
	 */
	public static String generateHash(String obj) {
		Hasher hc = hf.newHasher();
		hc.putString(obj, Charsets.UTF_8);
        	return hc.hash().toString();
	}
	
	/**
	 * Keeps three characters on each end for 12 or more characters, one on each end for 6 to 11,
	 * and otherwise returns a fixed six X's, hiding the length; e.g. "1234567890abcd" (14) becomes
	 * "123" + 8 X's + "bcd", and "abcdefgh" becomes "a" + 6 X's + "h". A null argument passed
	 * through a Format becomes "null" and therefore "XXXXXX".
	 */
	public static String obfuscateString(String obj) {
		int length = obj.length();
		if(length >= 12) {
			StringBuilder sb=new StringBuilder();
			sb.append(obj, 0, 3);
			for (int i = 0; i < length-6; i++) {
				sb.append(X);
			}
			sb.append(obj, length-3, length);
			return sb.toString();
		}else if(length >= 6) {
			StringBuilder sb=new StringBuilder();
			sb.append(obj, 0, 1);
			for (int i = 0; i < length-2; i++) {
				sb.append(X);
			}
			sb.append(obj, length-1, length);
			return sb.toString();
			}else {
			return XXXXXX;
			}
	
	}
	public static String getEncryptedText(String obj) {
		//TODO: Implement
		return obj;
	}
	
	/**
	 * The input is ignored; every value becomes the same marker.
	 */
	public static String redactString(String obj) {
		return REDACTED;
	}
	
	/**
	 * Formats one argument as the redaction marker; used only by the redact registry under "e".
	 */
	public static class RedactFormat extends Format {
		private static final long serialVersionUID = 1L;
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(redactString(String.valueOf(obj)));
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
			return toAppendTo.append(obfuscateString(String.valueOf(obj)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
	}
	
	public static class HashFormat extends Format{
		private static final long serialVersionUID = 1L;
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(generateHash(String.valueOf(obj)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}

	}
	
	public static class EncryptFormat extends Format{
		private static final long serialVersionUID = 1L;
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(getEncryptedText(String.valueOf(obj)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}

	}
	
	public static class JSONObjectFormat extends Format{
		private static final long serialVersionUID = 1L;
		/**
		 * The field initializer below runs before this body, so an explicit indent overrides the
		 * default of 4.
		 */
		public JSONObjectFormat(int indent){
			this.indent = indent;
		}
		
		public JSONObjectFormat() {
		}

		int indent = 4;
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// A null argument prints as "null" rather than failing.
			if(obj == null) {
				return toAppendTo.append(String.valueOf(obj));
			}
			// Non-JSONObject values are parsed from their text; if parsing or printing throws, the
			// raw text is written instead, so a plain string passes through unchanged.
			try {
				JSONObject jsonObj;
				if(obj instanceof JSONObject) {
					jsonObj = (JSONObject) obj;
				}else {
					jsonObj = new JSONObject(obj.toString());
				}
				return toAppendTo.append(jsonObj.toString(indent));
			}catch(Exception e) {
				return toAppendTo.append(String.valueOf(obj));
			}
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
	}
	
	public static class JSONArrayFormat extends Format{
		private static final long serialVersionUID = 1L;
		public JSONArrayFormat(int indent){
			this.indent = indent;
		}
		
		public JSONArrayFormat() {
		}

		int indent = 4;
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Same null handling, parsing and fallback as JSONObjectFormat, for arrays.
			if(obj == null) {
				return toAppendTo.append(String.valueOf(obj));
			}
			try {
				JSONArray jsonArray;
				if(obj instanceof JSONArray) {
					jsonArray = (JSONArray) obj;
				}else {
					jsonArray = new JSONArray(obj.toString());
				}
				return toAppendTo.append(jsonArray.toString(indent));
			}catch(Exception e) {
				return toAppendTo.append(String.valueOf(obj));
			}
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Caps indents above 10, so "json,20" yields 10; null passes through so the factories fall
	 * back to the shared default instance, and values at or below 10 are not changed.
	 */
	private static Integer getIndent(Integer indent){
		if(indent != null && indent > JSON_MAX_INDENT){
			// cap the indent at the maximum
			return JSON_MAX_INDENT;
		}
		return indent;
	}

	/**
	 * Returns one shared instance whatever the name, arguments or locale, which works because the
	 * format keeps no state per call.
	 */
	private static class RedactFormatFactory implements FormatFactory{
		private static final Format REDACT_INSTANCE = new RedactFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return REDACT_INSTANCE;
		}
	}
	private static class ObfuscateFormatFactory implements FormatFactory{
		private static final Format OBFUSCATE_INSTANCE = new ObfuscateFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return OBFUSCATE_INSTANCE;
		}
	}

	private static class HashFormatFactory implements FormatFactory{
		private static final Format HASH_INSTANCE = new HashFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return HASH_INSTANCE;
		}
	}

	private static class EncryptFormatFactory implements FormatFactory{
		private static final Format ENCRYPT_INSTANCE = new EncryptFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return ENCRYPT_INSTANCE;
		}
	}
	
	private static class JSONObjectFormatFactory implements FormatFactory{
		private static final Format JSON_INSTANCE = new JSONObjectFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			// Only an indent from the argument string builds a new format; otherwise the shared
			// default with indent 4 is reused.
			Integer indent = getIndent(NumberUtil.parseInts(arguments));
			return indent == null ? JSON_INSTANCE : new JSONObjectFormat(indent);
		}
	}
	
	private static class JSONArrayFormatFactory implements FormatFactory{
		private static final Format JSON_INSTANCE = new JSONArrayFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			Integer indent = getIndent(NumberUtil.parseInts(arguments));
			return indent == null ? JSON_INSTANCE : new JSONArrayFormat(indent);
		}
	}
	
	private static class DummyFormatFactory implements FormatFactory{
		private static final Format DUMMY_INSTANCE = new DummyFormat();
		@Override
		public Format getFormat(String name, String arguments, Locale locale) {
			return DUMMY_INSTANCE;
		}
	}
	

	/**
	 * Passes values through as text; String.valueOf turns null into "null".
	 */
	private static class DummyFormat extends Format{
		private static final long serialVersionUID = 1L;
	
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(String.valueOf(obj));
		}
	
		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException();
		}
	}
	
	
	
	
}
