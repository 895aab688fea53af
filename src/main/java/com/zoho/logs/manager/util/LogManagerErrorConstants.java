/*
 * Defines the integer codes the log manager reports, on top of the fields inherited from
 * ErrorConstants. Failures inside the manager and its writers mostly use values in the 100s, and
 * replies a listener sends back use values from 1000.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.util.ErrorConstants;

public class LogManagerErrorConstants extends ErrorConstants{

	// Log Manager Exception Codes
	public static final int ERROR    = 100; 
	public static final int LOGTYPE_NOT_CONFIGURED    = 101; 
	public static final int FAILED_TO_CREATE_DIR      = 102; 
	public static final int UNABLE_TO_WRITE_DATA      = 103; 
	public static final int LOG_HEADER_CONF_OBJECT_NOT_PROPERLY_INITIALIZED = 104;
	public static final int SOCKET_NOT_PASSED_IN_LOG_MANAGER_PROPS = 105;
	public static final int ERROR_INSTANTIATING_LOG_MANAGER = 106;
	public static final int ERROR_OPENING_LOG_WRITER = 107;
	public static final int ERROR_OPENING_LOG_READER = 108;
	public static final int CAN_NOT_LOG_MESSAGES = 109;
	/**
	 * Values are not kept in declaration order: 121 and 120 sit among the 110s, and
	 * INVALID_SERVICE_NAME uses 303. A new code needs a value not already used here, and
	 * ErrorConstants should be checked too, because a field of the same name here would hide the
	 * inherited one.
	 */
	public static final int QUEUE_SIZE_REACHED_MAX_THRESHOLD = 111;
	public static final int FAILED_QUEUE_REACHED_MAX_THRESHOLD = 121;
	public static final int LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP = 112;
	public static final int LOG_MANAGER_CLOSED = 113;
	public static final int KAFKA_WRITER_PING_FAILED = 114;
	public static final int KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED = 120;
	public static final int LOG_TYPE_NOT_PROTO = 115;
	public static final int KAFKA_PRODUCER_DIASBLED = 116;
	public static final int LOGMANANGER_STOPPED = 117;
	public static final int LOGMANANGER_CONNECTIONCLOSED = 118;
	public static final int INVALID_SERVICE_NAME = 303 ;
	public static final int INVALID_AUTHTOKEN_IN_HEADER = 119;
	
	// Listener Codes
	public static final int RESPONSE_OK = 1000;
	/**
	 * RESPONSE_OK is 1000, failure replies count up from 1001, and RESPONSE_FAILED stands apart at
	 * 1999.
	 */
	public static final int RESPONSE_INVALID_HEADER = 1001; 
	public static final int RESPONSE_INVALID_APPID = 1002;  
	public static final int RESPONSE_INVALID_SERVICE = 1003;  
	public static final int RESPONSE_INVALID_LOGTYPE = 1004;
	public static final int RESPONSE_INVALID_AUTHTOKEN = 1005;
	public static final int RESPONSE_FAILED     = 1999; 
	
}
