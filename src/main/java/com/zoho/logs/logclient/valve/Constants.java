package com.zoho.logs.logclient.valve;

/**
 * Holder for the string keys shared by the access log valve. It has no state.
 */
public class Constants {

	/**
	 * Attribute names read from the filter's JSON configuration.
	 */
	public static class FilterConfigKeys {

		/**
		 * Name of JSON attribute exclude headers for which
		 * we do not want to populate in access logs
		 */
		public static final String EXCLUDE_HEADERS = "excludeHeaders";

		/**
		 * Name of JSON attribute to populate
		 * entire headers as a single field
		 */
		public static final String HEADERS_AS_FIELD = "headersAsField";
	}

	/**
	 * Field names written into access log records. Changing a value renames that field in every
	 * record built from it, so any reader that expects the old name will miss the field.
	 */
	public static class Fields {

		/**
		 * Name of time taken field
		 */
		public static final String TIME_TAKEN = "time_taken";

		/**
		 * Name of thread id field
		 */
		public static final String THREAD_ID = "thread_id";

		/**
		 * Name of rewrite id field
		 */
		public static final String REWRITE_ID = "rewrite_id";

		/**
		 * Name of request id field
		 */
		public static final String REQ_ID = "req_id";

		/**
		 * Name of zuid field
		 */
		public static final String ZUID = "zuid";

		/**
		 * Name of zoid field
		 */
		public static final String ZOID = "zoid";

		/**
		 * Name of zaid field
		 */
		public static final String ZAID = "zaid";

		/**
		 * Name of oauth zid field
		 */
		public static final String OAUTH_ZID = "oauth_zid";

		/**
		 * Name of ticket digest field
		 */
		public static final String TICKET_DIGEST = "ticket_digest";

		/**
		 * Name of remote_ip field
		 */
		public static final String REMOTE_IP = "remote_ip";

		/**
		 * Name of lb ip field
		 */
		public static final String LB_IP = "lb_ip";

		/**
		 * Name of internal_ip field
		 */
		public static final String INTERNAL_IP = "internal_ip";

		/**
		 * Name of forwaded user agent field
		 */
		public static final String FORWARDED_USER_AGENT = "forwarded_user_agent";

		/**
		 * Name of session id field
		 */
		public static final String SESSION_ID = "session_id";

		/**
		 * Name of http version field
		 */
		public static final String PROTOCOL = "protocol";

		/**
		 * Name of server name field
		 */
		public static final String SERVER_NAME = "server_name";

		/**
		 * Name of server port field
		 */
		public static final String SERVER_PORT = "server_port";

		/**
		 * Name of request method field
		 */
		public static final String METHOD = "method";

		/**
		 * Name of request uri field
		 */
		public static final String REQUEST_URI = "request_uri";

		/**
		 * Name of bytes in field
		 */
		public static final String BYTES_IN = "bytes_in";

		/**
		 * Name of context path field
		 */
		public static final String CONTEXT_PATH = "context_path";

		/**
		 * Name of path field
		 */
		public static final String PATH = "path";

		/**
		 * Name of operation param field
		 */
		public static final String OPERATION_PARAM = "operation_param";

		/**
		 * Name of operation value field
		 */
		public static final String OPERATION_VALUE = "operation_value";

		/**
		 * Name of status field
		 */
		public static final String STATUS = "status";

		/**
		 * Name of referer field
		 */
		public static final String REFERER = "referer";

		/**
		 * Name of user agent field
		 */
		public static final String USER_AGENT = "user_agent";

		/**
		 * Name of params field
		 */
		public static final String PARAMS = "params";

		/**
		 * Name of param name field
		 */
		public static final String PARAM_NAME = "param_name";

		/**
		 * Name of param value field
		 */
		public static final String PARAM_VALUE = "param_value";

		/**
		 * Name of request headers field
		 */
		public static final String REQUEST_HEADERS = "request_headers";

		/**
		 * Name of response headers field
		 */
		public static final String RESPONSE_HEADERS = "response_headers";

		/**
		 * Name of email id field
		 */
		public static final String EMAIL_ID = "email_id";

		/**
		 * Name of stream content field
		 */
		public static final String STREAM_CONTENT = "stream_content";

		/**
		 * Name of name field
		 */
		public static final String NAME = "name";

		/**
		 * Name of value field
		 */
		public static final String VALUE = "value";

		/**
		 * Name of security_method field
		 */
		public static final String SECURITY_METHOD = "security_method";

		/**
		 * Name of encoding field
		 */
		public static final String ENCODING = "encoding";

		/**
		 * Name of set-cookie field
		 */
		public static final String SET_COOKIE = "set_cookie";

		/**
		 * Number of application logs generated during for
		 * a particular request
		 */
		public static final String APP_LOG_COUNT = "app_log_count";


		/**
		 * Name of remote port field
		 */
		public static final String REMOTE_PORT = "remote_port";

		/**
		 * Name of load balancer port through which the request was passed
		 */
		public static final String LB_PORT = "lb_port";

		/**
		 * Name of bytes out field
		 */
		public static final String BYTES_OUT = "bytes_out";

		/**
		 * Name of SSL ciphers used field
		 */
		public static final String LB_SSL_CIPHERS = "lb_ssl_ciphers";

		/**
		 * Name of field which used to show logs transmitted through
		 * same thread which produced logs
		 */
		public static final String THROTTLED_IN_THREAD = "throttled_in_thread";

		/**
		 * Name of marked for throttling field
		 */
		public static final String MARKED_FOR_THROTTLING = "marked_for_throttling";


		/**
		 * Name of truncated log field
		 */
		public static final String TRUNCATED_LOG = "truncated_log";

		/**
		 * Field search support
		 */
		public static final String UN_SEARCHABLE = "unsearchable";

		/**
		 * value for unsearchable fields
		 */
		public static final String UN_SEARCHABLE_VALUE = "(unsearchable)";

		/**
		 * ZL_EXCEPTION field
		 */
		public static final String ZL_EXCEPTION = "_zl_exception";
	}

	/**
	 * Request attribute names. The ZLOGS_ prefix sets them apart from the request attributes the
	 * application itself uses.
	 */
	public static class Attributes {

		/**
		 * Flag to indicate any exception thrown
		 * filter chaining during execution of filter chain
		 */
		public static final String EXCEPTION_IN_FILTER = "ZLOGS_EXCEPTION_IN_FILTER";

	}

}
