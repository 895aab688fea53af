package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.multimaster.udp.UDPMessageWrapper;
import com.zoho.logs.multimaster.udp.UDPParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses firewall logs of space-separated key=value pairs, optionally after a syslog priority, e.g.
 * "<189>date=2024-01-02 time=10:00:00 devname="FW1" type="traffic" action="deny"". The line must name its
 * device in devname; it is routed by that name, else by the sender's IP.
 */
public class FortigateFirewallParser extends UDPParser {

	public static final int PARSER_ID = 1;
	public static final String PARSER_NAME = FortigateFirewallParser.class.getName();
	private static final String KEY_VALUE = "\\w+=(\"[^\"]*+\"|[^\\s\"]*+)";
	private static final Pattern PATTERN = Pattern.compile("(" + PRIORITY + ")?" + OPTIONAL_MULTI_SPACE + KEY_VALUE + "(" + MULTI_SPACE + KEY_VALUE + ")*+" + OPTIONAL_MULTI_SPACE);
	private static final Pattern PAIR = Pattern.compile("(?<key>\\w+)=(\"(?<quoted>[^\"]*)\"|(?<value>[^\\s\"]*))");

	@Override
	public String getParserName() {
		return PARSER_NAME;
	}

	@Override
	public UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception {
		if (!PATTERN.matcher(message).matches()) {
			return null;
		}
		String devname = null;
		Matcher pair = PAIR.matcher(message);
		while (devname == null && pair.find()) {
			if ("devname".equals(pair.group("key"))) {
				devname = pair.group("quoted") != null ? pair.group("quoted") : pair.group("value");
			}
		}
		if (devname == null) {
			return null;
		}
		return getMessageWrapper(devname, ip, "others", PARSER_ID, FormatAPI.FORMAT.PLAIN.getFormatType());
	}
}
