/*
 * Recognises a BSD syslog line and routes it by its HOSTNAME field, under log type "others" in
 * plain format; a line that does not match as a whole yields null.
 */
package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.multimaster.udp.UDPMessageWrapper;
import com.zoho.logs.multimaster.udp.UDPParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses BSD syslog lines (RFC 3164), e.g. "<34>Oct 11 22:14:15 mymachine su: 'su root' failed", and routes
 * them by HOSTNAME, else by the sender's IP.
 */
public class Syslog3164Parser extends UDPParser {

	public static final int PARSER_ID = 2;
	public static final String PARSER_NAME = Syslog3164Parser.class.getName();
	/**
	 * The day is two characters, with a single-digit day padded by a space as in "Oct  1"; hours
	 * run 00 to 23.
	 */
	public static final String TIMESTAMP = "(?<timestamp>(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) [ 1-3][0-9] (0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9])";
	/**
	 * DOTALL lets the message part span line breaks.
	 */
	public static final Pattern PATTERN = Pattern.compile(PRIORITY + TIMESTAMP + SPACE + "(?<hostname>\\S+)" + SPACE + "(?<message>.*)", Pattern.DOTALL);

	@Override
	public String getParserName() {
		return PARSER_NAME;
	}

	@Override
	public UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception {
		Matcher m = PATTERN.matcher(message);
		if (!m.matches()) {
			return null;
		}
		return getMessageWrapper(m.group("hostname"), ip, "others", PARSER_ID, FormatAPI.FORMAT.PLAIN.getFormatType());
	}
}
