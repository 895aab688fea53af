package com.zoho.logs.multimaster.udp;

import com.zoho.logs.common.jsonorg.JSONObject;

public abstract class UDPParser {
	/**
	 * Returns null when the message is not in this parser's format.
	 */
	public abstract UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception;
	public abstract String getParserName();
	public static final String FALLBACK_ACCOUNT = "sas";
	public static final String SPACE = "\\s";
	public static final String MULTI_SPACE = "\\s+";
	public static final String OPTIONAL_MULTI_SPACE = "\\s*";
	/**
	 * Accepts 0 to 191 with no leading zeros, e.g. "<13>" and "<191>", but not "<013>" or "<192>".
	 */
	public static final String PRIORITY = "<(?<priority>0|[1-9][0-9]?|1([0-8][0-9]|9[0-1]))>";

	public JSONObject getMetaJSONObject(int parserId){
		JSONObject metaJson = new JSONObject();
		metaJson.put("storeip", true);
		metaJson.put("parserid", parserId);
		return metaJson;
	}
}
