/*
 * String keys for log record fields, plus a marker for partial messages; every member is a public
 * static final constant.
 */
package com.zoho.logs.logclient.log4j.appender;

public class Log4jConstants {

	/**
	 * The leading space is part of the marker, so it stays separated from the message text it
	 * follows.
	 */
	public static final String PARTIAL_MESSAGE_WARNING= " <--PART_MSG-->"; 
	/**
	 * The length is derived from the marker so the two cannot drift apart; with the leading space
	 * it comes to 15 characters.
	 */
	public static final int PARTIAL_MESSAGE_WARNING_LENGTH= PARTIAL_MESSAGE_WARNING.length();

	public static final String ID = "_id";
	public static final String ZAAID = "zaaid";
	public static final String SERVICE = "service";
	public static final String LOGTYPE = "logtype";

	public static final String THREAD_NAME = "thread_name";
	public static final String THREAD_ID = "thread_id";
	public static final String THROWABLE = "throwable";
	public static final String MESSAGE = "message";
	public static final String MESSAGE_PARAMS = "message_params";
	public static final String METHOD_NAME= "method";
	public static final String CLASS_NAME = "class_name";
	public static final String LOGGER_NAME = "logger";
	public static final String LEVEL = "level";
	public static final String ACCOUNT = "account";
	public static final String ORI_TIME_STAMP = "ori_time_stamp";
	public static final String APPLICATION_LOG_STRING = "application";

	public static final int FORMAT_ID = 3;
	public static final String ZUID="zuid";
	public static final String REQID="reqid";
	public static final String LINE_NO="line_no";
}
