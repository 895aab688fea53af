/*
 * Recognizes RFC 5424 syslog lines with a single compiled regex, PATTERN, and uses it twice:
 * extractDetailsIfFormatMatches decides whether a UDP message belongs to this parser and which
 * project, service, log type and account it is routed to, and handleTransformation rewrites the
 * message wrapper to the free-text body plus the header fields as metadata. Routing comes from the
 * structured-data ID (service@project or project.service@...) and its key="value" params, checked
 * against CommonMMOrServerConf. handleTransformation reads groups right after matches() without
 * checking the result, so it needs a message that matches PATTERN.
 */
package com.zoho.logs.multimaster.udp.parser;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.shaded.com.google.common.base.CharMatcher;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.manager.kafka.MessageWrapper;
import com.zoho.logs.manager.util.SysLogUtil;
import com.zoho.logs.multimaster.udp.UDPMessageWrapper;
import com.zoho.logs.multimaster.udp.UDPParser;
import com.zoho.logs.multimaster.udp.UDPParserManager;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Syslog5424Parser extends UDPParser implements ProtocolParser {

	private static final Logger LOGGER=Logger.getLogger(Syslog5424Parser.class.getName());
	public static final int PARSER_ID = 5;
    public static final String PARSER_NAME = Syslog5424Parser.class.getName();

	@Override
	public String getParserName() {
		return PARSER_NAME;
	}

	public static final String SYSLOG_VERSION = "(?<version>[0-9]{1,2})";
	public static final String YEAR = "(?<year>[0-9]{4})";
	public static final String MONTH = "(?<month>0[1-9]|1[0-2])";
	public static final String DAY = "(?<day>0[1-9]|[1-2][0-9]|3[0-1])";
	public static final String DATE = "(?<date>" + YEAR + "-" + MONTH + "-" + DAY + ")";
	public static final String ZERO_TO_23 = "0[0-9]|1[0-9]|2[0-3]";
	public static final String HOUR = "(?<hour>" + ZERO_TO_23 + ")";
	public static final String MINUTE_OR_SECOND = "(0[0-9])|[1-5][0-9]";
	public static final String MINUTE = "(?<minute>" + MINUTE_OR_SECOND + ")";
	public static final String SECOND = "(?<second>" + MINUTE_OR_SECOND + ")";
	public static final String SECOND_FRACTION = "(?<secondfrac>[0-9]{1,6})";
	public static final String TIME = "(?<time>" + HOUR + ":" + MINUTE + ":" + SECOND + "(\\." + SECOND_FRACTION + ")?"
			+ ")";
	/**
	 * Either "Z" or a signed hh:mm offset such as "+05:30".
	 */
	public static final String TIME_OFFSET = "(?<timeoffset>Z|([+|-](" + ZERO_TO_23 + "):(" + MINUTE_OR_SECOND + ")))";
	/**
	 * A lone "-" is the syslog nil timestamp; handleTransformation swaps it for the current time.
	 */
	public static final String TIMESTAMP = "(?<timestamp>(-|(" + DATE + "T" + TIME + TIME_OFFSET + ")))";
	public static final String HOSTNAME = "(?<hostname>-|\\S{1,255})";
	public static final String APP_NAME = "(?<appname>-|\\S{1,48})";
	/**
	 * The empty alternative also lets the process ID be blank between its two separating spaces.
	 */
	public static final String PROC_ID = "(?<procid>-|\\S{1,128}|)";
	public static final String MSG_ID = "(?<msgid>-|\\S{1,32})";
	/**
	 * Either "-" or one or more bracketed elements; a repeated group keeps only its last match, so
	 * sdid and sdparam come from the last element and its last param run.
	 */
	public static final String STRUCTURED_DATA = "(?<sd>-|(\\[(?<sdid>\\S+)(?<sdparam> \\S+=\\\".+\\\")*\\])+)";
	public static final String MESSAGE = "(?<message>.*)";

	/**
	 * The priority alternatives accept 0 to 191.
	 */
	public static final String FORMAT_2 = "<" + "(?<priority>0|[1-9][0-9]?|1([0-8][0-9]|9[0-1]))>" + SYSLOG_VERSION
			+ "\\s" + TIMESTAMP + "\\s" + HOSTNAME + "\\s" + APP_NAME + "\\s" + PROC_ID + "\\s" + MSG_ID + "\\s"
			+ STRUCTURED_DATA + MESSAGE;

	/**
	 * DOTALL lets the trailing message group span newlines inside one UDP payload.
	 */
	public static final Pattern PATTERN = Pattern.compile(FORMAT_2, Pattern.DOTALL);

	/**
	 * Splits an SD-ID at its first '@': "web@123" gives ("123", "web"), while "acme.web@x" looks
	 * up the org ID of "acme" and gives (thatID, "web"), ignoring the text after '@'. The caller
	 * has already made sure an '@' is present.
	 */
	private static Tuple<String, String> getProjectIDAndService(String sdid) throws ExecutionException {
		int atIndex = sdid.indexOf("@");
		String service = sdid.substring(0, atIndex);
		int dotIndex = service.indexOf(".");
		if (dotIndex == -1) {
			String projectID = sdid.substring(atIndex + 1, sdid.length());
			return new Tuple<>(projectID, service);
		}
		String projectName = service.substring(0, dotIndex);
		String projectID = CommonMMOrServerConf.confObj.getOrgID(projectName).toString();
		Objects.requireNonNull(projectID, "Unknown OrgName found");
		service = service.substring(dotIndex + 1, service.length());
		return new Tuple<>(projectID, service);
	}

	@Override
	public UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception {

		Matcher m = PATTERN.matcher(message);
		if (!m.matches()) {
			return null;
		}
		// Default account; the sdparam values "account" or category SAS_LOG replace it.
		String account = "sas";
		String sdid = m.group("sdid");
		if (sdid == null || sdid.indexOf('@') == -1) {
			return null;
		}
		Tuple<String, String> projectIDAndService = getProjectIDAndService(sdid);
		String projectIDStr = projectIDAndService.t1();
		String service = projectIDAndService.t2();
		// Messages whose project ID differs from the validated org ID are not claimed, so another
		// parser or the caller decides what happens to them.
		long validatedOrg = Long.parseLong(CommonMMOrServerConf.confObj.getValidatedOrg(projectIDStr));
		long projectID = Long.parseLong(projectIDStr);
		if(validatedOrg != projectID)	{
			return null;
		}
		// Falls back to the "others" log type unless a logtype param names one.
		long logtype = CommonMMOrServerConf.confObj.getLogTypeID(projectIDStr, "others");
		String sdParamValue = m.group("sdparam");
		if (sdParamValue != null) {
			// Splits on spaces, then on '=', stripping quotes: ` logtype="apache" account="x"`
			// gives {logtype=apache, account=x}. Duplicate keys, or a space-split piece with no
			// '=', make split throw.
			Splitter.MapSplitter mapSplitter = Splitter.on(' ').omitEmptyStrings().withKeyValueSeparator(Splitter.on('=').trimResults(CharMatcher.is('"')));
			Map<String, String> sdParams = mapSplitter.split(sdParamValue);
			String paramValue = sdParams.get("logtype");
			if (paramValue != null) {
				logtype = CommonMMOrServerConf.confObj.getLogTypeID(projectIDStr, paramValue);
			}
			String paramValue1 = sdParams.get("account");
			if (paramValue1 != null) {
				account = paramValue1;
			}
			String paramValue2 = sdParams.get("category");
			if (paramValue2 != null) {
				if ("SAS_LOG".equals(paramValue2)) {
					// For SAS_LOG the account comes from the app-name field, and SysLogUtil
					// resolves the service; if that lookup fails, the message is logged and
					// dropped.
					account = getAccount(m);
					try {
						service = SysLogUtil.getService(projectIDStr, service, account, ip);
					} catch (Exception e) {
						LOGGER.log(Level.INFO,"Exception while getting service for {0}-{1} {2}@{3} due to {4}.",new Object[] { projectIDStr, service, account, ip, e });
						return null;
					}
				}
			}
		}
		long serviceID =CommonMMOrServerConf.confObj.getServiceID(projectIDStr, service);
		return new UDPMessageWrapper(projectID, service, logtype, account, ip, serviceID,FormatAPI.FORMAT.PLAIN.getFormatType(), getMetaJSONObject(PARSER_ID));
	}

	@Override
	public void handleTransformation(MessageKey key, MessageWrapper msgWrapper) throws Exception {
		String strMsg = msgWrapper.getAsString();
		Matcher m = PATTERN.matcher(strMsg);
		m.matches();

		String category = null;

		String timestamp = m.group("timestamp");
		String hostname = m.group("hostname");
		String appname = m.group("appname");
		String procid = m.group("procid");
		String msgid = m.group("msgid");
		String sd = m.group("sd");
		String msg = m.group("message");
		String priority = m.group("priority");
		long timeInMillis = -1;
		// isEmpty means the nil "-" here, so a real timestamp is parsed as ISO offset date-time,
		// e.g. "2003-10-11T22:14:15.003Z".
		if (!isEmpty(timestamp)) {
			timeInMillis = DateFormat.getEpochMilli(DateTimeFormatter.ISO_OFFSET_DATE_TIME, timestamp);
        }
        else {
			timeInMillis = DateUtil.getCurrentTimeMillis();
		}
		// Nil header fields become null so they are stored as absent metadata rather than "-".
		if (isEmpty(hostname)) {
			hostname = null;
		}
		if (isEmpty(appname)) {
			appname = null;
		}
		if (isEmpty(procid)) {
			procid = null;
		}
		if (isEmpty(msgid)) {
			msgid = null;
		}
		// structured data may carry no params at all
		if (!isEmpty(sd) && m.group("sdparam") != null) {
			Splitter.MapSplitter mapSplitter = Splitter.on(' ').omitEmptyStrings().withKeyValueSeparator(Splitter.on('=').trimResults(CharMatcher.is('"')));
			Map<String, String> sdParams = mapSplitter.split(m.group("sdparam").trim());
			category = sdParams.get("category");
        }
        if (StringUtil.isEmpty(msg)) {
			msg = "";
		}
		// Replaces the wrapper's content with only the free-text part; the header fields live on
		// as metadata below.
		msgWrapper.reset().set(msg);
		// Both timestamp keys keep the raw text, which is "-" when the sender gave none.
		msgWrapper.addMeta("timestamp", timestamp);
		msgWrapper.addMeta("timeinmillis", timeInMillis);
		msgWrapper.addMeta("_zl_category", category);
		msgWrapper.addMeta("hostname", hostname);
		msgWrapper.addMeta("appname", appname);
		msgWrapper.addMeta("procid", procid);
		msgWrapper.addMeta("msgid", msgid);
		msgWrapper.addMeta("ori_time_stamp", timestamp);
		msgWrapper.addMeta("priority", priority);

		UDPParserManager.markCount(PARSER_ID, 1);
	}

	/**
	 * Reads the app-name group, so the matcher must already have matched.
	 */
	public static String getAccount(Matcher matcher) {
		return StringUtil.getEnclosed(matcher.group("appname"));
	}

	/**
	 * Only the syslog nil value "-" counts as empty; null and "" do not.
	 */
	private static boolean isEmpty(String value) {
		return "-".equals(value);
	}
}
