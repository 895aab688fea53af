/*
 * Holds integer status codes as public static final int constants. The class has no methods or
 * state. Callers pass a code as the first argument of LogException, as OAuth2Util and URLBuilder
 * do with ERROR.
 */
package com.zoho.logs.common.util;

/**
 * Each field is a compile-time constant, so its value is copied into calling classes when they are
 * compiled. Changing a number here therefore takes effect in a caller only after that caller is
 * recompiled too.
 */
public class ErrorConstants {
	/**
	 * SUCCESS is the only constant here with the value zero, so comparing a code with zero
	 * separates it from every other code in this class.
	 */
	public static final int SUCCESS                                           = 0;
	/**
	 * ERROR is the general code used in this document. URLBuilder throws it when a write follows
	 * toString, and OAuth2Util throws it when the token request does not come back with HTTP 200.
	 */
	public static final int ERROR                                             = 100;
	public static final int FILE_NOT_FOUND                                    = 1;
	public static final int INVALID_HEADER_RECEIVED                           = 2;
	public static final int INVALID_INCREASE_PERCENT                          = 4;
	public static final int CONNECTION_HANDLER_NOT_SET                        = 6;
	public static final int BUFFER_SIZE_ALLOCATOR_NOT_SET                     = 7;
	public static final int NEW_CONNECTION_QUEUE_FULL                         = 8;
	public static final int SSL_HANDSHAKE_FAILURE                             = 9;
	public static final int NEGATIVE_SIZE                                     = 10;
	public static final int SSL_ENGINE_STOPPED                                = 11;
	public static final int NUMTHREADS_INCORRECT                              = 12;
	public static final int CONNECTION_TIMEOUT                                = 15;
	public static final int INVALID_ZIP_PATH                                  = 16;
	/**
	 * The constants are not declared in numeric order, so before adding a code, check its value
	 * against every existing line, not only the neighbouring ones.
	 */
	public static final int OUT_OF_MEMORY_ERROR                               = 101;
	public static final int INVALID_LOG_TYPE                                  = 204;
	public static final int INVALID_HOST_NAME                                 = 205;
	public static final int LOGTYPE_NOT_CONFIGURED                            = 208;
	public static final int INVALID_KEY_VALIDATOR                             = 802;
	public static final int INVALID_REGEX_PATTERN                             = 1302;
	public static final int CANNOT_WRITE_IN_A_POSITION_TO_A_STREAM            = 1509;
	public static final int UNIQUE_KEY_LENGTH_LARGE                           = 1503;
	public static final int MESSAGE_LENGTH_LARGE                              = 1504;
	public static final int UNIQUE_KEY_LENGTH_NEGATIVE                        = 1506;
	public static final int SOCKET_CLOSED                                     = 1507;
	public static final int HOST_PORT_MODIFIED                                = 1514;
	public static final int CHANNEL_NOT_READY                                 = 1508;
	public static final int QUEUE_NOT_PRESENT                                 = 1509;
	public static final int UN_AUTHORIZED_DELETION                            = 1510;
	public static final int SOCKET_BUFFERSIZE_NOT_AVAILABLE                   = 1511;
	public static final int RESET_QUEUE_META                                  = 1512;
	public static final int KAFKA_SEND_FAILURE                                = 1513;
	public static final int UNABLE_TO_CREATE_PAGE_RESOURCE_FOR_WRITE_FILE     = 1514;
	public static final int INVALID_DATE_FORMAT                               = 1707;
	public static final int SKIPPED                                           = 2801;
	public static final int DB_IN_RW                                          = 3501;
	public static final int DB_IN_RO                                          = 3502;
	public static final int DB_SYNC_ERROR                                     = 3503;
	public static final int SERVICE_INFO_NOT_LOADED							  = 3600;
	public static final int REGEX_TIMEOUT									  = 6201;
}
