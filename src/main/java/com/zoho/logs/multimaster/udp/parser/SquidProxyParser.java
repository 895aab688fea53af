package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.multimaster.udp.UDPMessageWrapper;
import com.zoho.logs.multimaster.udp.UDPParser;

import java.util.regex.Pattern;

/**
 * Parses Squid's native access-log line, optionally after a syslog priority: time elapsed client
 * code/status bytes method URL user hierarchy/peer type, e.g.
 * "1700000000.123    150 10.0.0.5 TCP_MISS/200 1234 GET http://example.com/ - HIER_DIRECT/10.0.0.9 text/html".
 * Routed by the sender's IP.
 */
public class SquidProxyParser extends UDPParser {

	public static final int PARSER_ID = 4;
	public static final String PARSER_NAME = SquidProxyParser.class.getName();
	public static final Pattern PATTERN = Pattern.compile("(" + PRIORITY + ")?(?<time>[0-9]+\\.[0-9]{3})" + MULTI_SPACE
			+ "(?<elapsed>-?[0-9]+)" + MULTI_SPACE + "(?<client>\\S+)" + MULTI_SPACE + "(?<code>[A-Z_]+)/(?<status>[0-9]{3})"
			+ MULTI_SPACE + "(?<bytes>[0-9]+)" + MULTI_SPACE + "(?<method>\\S+)" + MULTI_SPACE + "(?<url>\\S+)" + MULTI_SPACE
			+ "(?<user>\\S+)" + MULTI_SPACE + "(?<hierarchy>[A-Z_]+)/(?<peer>\\S+)" + MULTI_SPACE + "(?<type>\\S+)" + OPTIONAL_MULTI_SPACE);

	@Override
	public String getParserName() {
		return PARSER_NAME;
	}

	@Override
	public UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception {
		if (!PATTERN.matcher(message).matches()) {
			return null;
		}
		return getMessageWrapper(null, ip, "others", PARSER_ID, FormatAPI.FORMAT.PLAIN.getFormatType());
	}
}
