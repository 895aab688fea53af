/*
 * Builds a URL with an encoded query. The constructor writes domain, path and "?", and each later
 * call appends a pair followed by "&". The first toString call trims the last character and
 * freezes the result.
 */
package com.zoho.logs.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLBuilder {
	StringBuilder sb=new StringBuilder();
	String value=null;
	
	public URLBuilder(String domain, String relativeURL) {
			sb.append(domain).append(relativeURL).append("?");
	}
	
	/**
	 * A null value adds nothing. The key and value are UTF-8 form-encoded, so a space becomes "+".
	 */
	public URLBuilder param(String key, Object value) throws UnsupportedEncodingException, LogException {
		checkForWrite();
		if(value!=null) {
			sb.append(encode(key)).append("=").append(encode(value.toString())).append("&");
		}
		return this;
	}
	
	/**
	 * The text is appended as given, without encoding.
	 */
	public URLBuilder queryString(String queryString) throws LogException {
		checkForWrite();
		if(queryString!=null) {
			sb.append(queryString).append("&");
		}
		return this;
	}
	
	private static String encode(String e) throws UnsupportedEncodingException {
		return URLEncoder.encode(e,StandardCharsets.UTF_8.name());
	}
	
	private void checkForWrite() throws LogException {
		if(value!=null) {
			throw new LogException(ErrorConstants.ERROR,"Builder finalized!");
		}
	}
	
	@Override
	public String toString() {
		if(value==null) {
			// Drops the trailing "?" or "&"
			int length = sb.length();
			if(length > 0) {
				sb.setLength(sb.length() - 1);
			}
			// Storing the result makes later toString calls return the same string instead of
			// trimming again, and it blocks further writes.
			value=sb.toString();
		}
		return value;
	}
}
