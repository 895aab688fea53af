package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.multimaster.udp.UDPMessageWrapper;
import com.zoho.logs.multimaster.udp.UDPParser;

/**
 * Parses a line holding one JSON object, routed by the sender's IP. Its "logtype" field, if any, names
 * the log type.
 */
public class JSONParser extends UDPParser {

	public static final int PARSER_ID = 3;
	public static final String PARSER_NAME = JSONParser.class.getName();

	@Override
	public String getParserName() {
		return PARSER_NAME;
	}

	@Override
	public UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception {
		String line = message.strip();
		if (!line.startsWith("{") || !line.endsWith("}")) {
			return null;
		}
		JSONObject json;
		try {
			json = new JSONObject(line);
		} catch (Exception e) {
			return null;
		}
		return getMessageWrapper(null, ip, json.optString("logtype", "others"), PARSER_ID, FormatAPI.FORMAT.JSON.getFormatType());
	}
}
