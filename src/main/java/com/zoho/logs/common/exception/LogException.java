/*
 * Base checked exception for this logging code: it pairs a message with an ErrorCode and caches
 * that code's prefixed string. It uses the code's truncate flag, or an explicit one, to decide
 * whether the cause is kept and the stack trace filled in. The nested LogErrorCodes enum holds the
 * general codes with the "L" prefix and a reverse lookup by number. Subclasses pass their own
 * enums through the same constructors. toString and prepareThrowableString write the class, code
 * string, description and message in one colon-separated form, while the optional data and details
 * map never appear in that text.
 */
package com.zoho.logs.common.exception;

import java.util.Map;

public class LogException extends Exception implements ExceptionInterface {
	/**
	 * General-purpose codes: constants given true as a second argument truncate by default, and
	 * the rest keep their cause and trace.
	 */
	public enum LogErrorCodes implements ErrorCode {
		DUMMY(-1),
		SUCCESS(0),
		FILE_NOT_FOUND(1),
		ALREADY_EXISTS(12),
		CONNECTION_TIMEOUT(15),
		INVALID_ZIP_PATH(16),
		ERROR(100),
		OUT_OF_MEMORY_ERROR(101),
		SSL_ENGINE_STOPPED(11),
		
		INVALID_ORG_ID(312, true),
		CANNOT_LIST_ALL_ORGS(313, true),
		MAIL_NOT_SENT(314 , true),
		INVALID_DEPLOYMENT(315),
		DB_SYNC_LAG(300),

		ORG_PASSED_ZUID_IS_NULL(501),
		ORG_SPACE_IS_NULL(515),
		NO_DATASPACE_AVAILABLE(518),
		
		ISC_SIGNATURE_NOT_AUTHORIZED_FOR_ORG(519, true),
		INVALID_CONFIGURATION(520),
		APP_ACCOUNT_DOESNOT_EXITS_IN_IAMSERVICE(521),
		IAM_USER_INFO_RETRIEVAL_FAILED(522),

		INVALID_VALUE(604),
		TYPE_NOT_SUPPORTED(605),
		INVALID_EXPIRY_LIMT(606),
		INVALID_USER_QUERY(615),
		HUGE_REVERT_TIME(616),

		INVALID_GROUP_ID(761),
		INVALID_IPACC_ID(762),
		INVALID_ZAC_URL(763),
		IP_NOT_ALLOWED_IN_ZAC(764),
		ZSERVICE_NAME_NOT_PRESENT_IN_DB(765),
		INVALID_PARAMETERS(766),
		SEARCH_AGGREGATION_UNAVAILABLE(768),

		ROW_TO_CRITERIA_CONVERSION_ERROR(801),
		INVALID_TAIL_REQUEST(1003),
		INVALID_FIELD(1005),
		
		BROWSER_STOPPED(1006),
		
		INVALID_FIELD_VALUE(1007),
		INVALID_TAIL_QUERY(1008),
		
		AUTHENTICATION_FAILED_CIPHER_NOT_PRESENT(1204, true),
		AUTHENTICATION_FAILED_INVALID_CIPHER(1205, true),
		AUTHENTICATION_FAILED_INVALID_DC(1206, true),
		AUTHENTICATION_FAILED_INVALID_TIME(1207, true),
		AUTHENTICATION_FAILED_INVALID_DC_PARAM(1208, true),
		INVALID_REGEX_PATTERN(1302),
		REGEX_NOT_MATCHED(1303),
		REGEX_TIMEOUT(6201),
		
		INVALID_DATE_RANGE(1304),
		INVALID_DATE_FORMAT(1707),

		SUITABLE_PARTITION_NOT_FOUND(1401),
		FAILED_CACHE_MISS_RECOVERY(1405),
		KAFKA_CONFIG_INVALID_VALUE(1407),
		KAFKA_TOPIC_ALREADY_EXISTS(1408),
		SIZE_IS_GREATER_THAN_ALLOWED_VALUE(1409),
		
		INVALID_KEY_VALIDATOR(802),

		PROJECT_IS_NOT_AVAILABLE(1505, true),
		USER_DO_NOT_HAVE_ORG_ACCOUNT(1506 , true),
		AUTHENTICATION_NOT_CONFIGURED(1507),
		PROJECT_IS_INACTIVE(1508, true),
		APP_ACCOUNT_ALREADY_EXISTS(1510),
		APP_ACCOUNT_NOT_AVAILABLE_IN_IAM(1510),
		DATE_RANGE_FILTER_MISMATCH(1511),
		INVALID_TOPIC_INFO(1512),
		INSTANCE_NOT_FOUND(1603),
		HANDLER_NOT_AVAILABLE(1608, true),

		INVALID_SEARCH_CRITERIA(1704),
		INVALID_ID(1705),
		DATE_RANGE_NOT_SUPPORTED(1706),
		INVALID_FILE_NAME(1800),
		INVALID_PATH(1802),
		CANNOT_INDEX_META_FILE(1801),
		DB_TRANSACTION_NOT_ALLOWED(1803),
		CSRF_NOT_CONFIGURED(2000),
		EAR_REFRESH_TOKEN_NOT_AVAILABLE(2001),
		
		LABEL_CLUSTER_MAPPING_NOT_EXISTS(2100, true),
		LABEL_NAME_EXISTS(2105, true),
		LABEL_STATUS_STILL_USED(2106, true),
		LABEL_STATUS_NOT_USED(2107, true),
		MODULE_ID_ALREADY_EXISTS(2108, true),
		FEATURE_ID_ALREADY_EXISTS(2109, true),
		SERVICE_ID_COLUMN_NOT_EXISTS(2110, true),
		ZERO_COUNTRIES_FETCHED(2201),
		
		
		
		INVALID_PARSE_REGEX(2400),
		INVALID_FILE_TYPE(2501, true),
		DOWNLOADSERVER_DELETE_UNSUCCESSFUL(2502, true),
		DOWNLOADSERVER_READ_UNSUCCESSFUL(2503, true),
		SPACE_UNAVAILABLE(2600),
		
		
		SOME_INDEX_ALREADY_AVAILABLE(2602),
		INDEX_ALREADY_AVAILABLE(2603),
		INVALID_QUERY_PARAMS(2800),
		NEGATIVE_SERVICE_ID_SKIPPED(2801),
		INDEX_NOT_AVAILABLE_IN_DB(2901),
		ES_REJECTED_EXECUTION_EXCEPTION(2902),
		ES_CLUSTER_BLOCK_EXCEPTION(2903),
		SHARD_UNAVAILABLE_EXCEPTION(2904),
		INDEX_DOCUMENT_ADDITION_FAILED(2905),
		INVALID_EXACT_COUNT_FIELD(2906),
		MAPPING_PARSING_EXCEPTION(2907),
		INDEX_ALREADY_EXISTS_EXCEPTION(2908),
		INDEX_NOT_FOUND_EXCEPTION(2909),
		DOCUMENT_ALREADY_EXISTS_EXCEPTION(2910),
		INVALID_DIMENSION_FIELD(2911),
		DIMENSION_ALREADY_EXISTS(2912),
		INDEX_NOT_AVAILABLE_IN_ES_WHILE_INDEXING(2913),
		S2_INDEXING_REQUEST_TO_DIFFERENT_LABEL(2914),
		UNABLE_TO_OPEN_DFSFILE_READER(2915),
		NO_FIELDS_PRESENT_FOR_INDEXING(2916),
		TOO_MANY_SEARCHES(2917),
		ILLEGAL_ARGUMENT_EXCEPTION(2918),
		TESTING_INDEXING_BREAK_EXCEPTION(2919),
		ES_CLUSTER_BULK_REQ_EXCEPTION(2920),
		TEMPRORY_ERROR(3000),
		INVALID_SERVICE(3001),
		LARGE_FILE(3003),
		INVALID_NODE_ID(3004),
		DB_IN_RW(3501),
		DB_IN_RO(3502),
		DB_SYNC_ERROR(3503),
		GAC_MODULE_PRESENT(3502),
		ZK_PATH_DOES_NOT_EXIST(3601),
		
		TEST_DFS_DIRECTORY_NOT_FOUND(4000),
		TEST_INDICES_DIRECTORY_NOT_FOUND(4001),
		DIRECTOTY_COULD_NOT_BE_CREATED(4002),
		TEST_RESULTS_UNAVAILABLE(4003),
		TEST_RESULTS_NOT_GENERATED(4004),
		HTTP_METHOD_NOT_SUPPORTED(4005),
		
		JOB_NOT_EXECUTED(5001),
		LONG_RUNNING_TIMER_TASK(5003),
		NULL_IN_LOGGER_KEY(5004),

		DATACENTER_REPLICATION_FILEENTRY_DISABLED(1115),
		REPLICATION_SERVER_NOT_PRESENT(1117),
		INVALID_SERVER_METRIC_TYPE(7001),
		INVALID_WHITELIST_ID(7003, true),
		INVALID_QUERY(7005, true),
		INVALID_WHITELIST_PARAM(7007, true),
		WHITELIST_CRITERIA_NOT_PRESENT(7008, true),
		WHITELIST_ALREADY_EXISTS(7009, true),
		EXCLUDE_RULE_ALREADY_EXISTS(7010),
		INVALID_WHITELIST_FIELD(7011, true),
		DATA_NOT_FOUND(7013, true),
		EXCLUDE_CRITERIA_NOT_PRESENT(7014, true),
		WHITELIST_ID_NOT_FOUND(7015, true),
		TEMPLATE_NAME_ALREADY_EXISTS(7017, true),
		INVALID_QUERY_TEMPLATE(7019, true),
		INVALID_TEMPLATE_ID(7019, true),
		TEMPLATE_PREFERENCE_LIMIT_REACHED(7021, true),
		TEMPLATE_ALREADY_CONFIGURED(7023, true),
		TEMPLATE_FIELD_NOT_PRESENT(7025, true),
		AUDIT_PARSING_EXCEPTION(7027),
		INVALID_AUDIT_CONFIG(7029),
		JOB_NOT_FOUND(7100),
		JOB_ALREADY_PRESENT(7102),
		MULTIDC_SYNC_DISABLED(7500, true),
		MULTIDC_FETCH_DISABLED(7501, true),
		INVALID_ZAC_RESPONSE(7600),
		
		UPLOADED_SUCCESSFULLY(200),
		WARNING(600),
		DUPLICATE_UPLOAD(400),
		ERROR_OCCURED(500),
		NOT_A_NUMBER(1803),
		OAUTH_ACCESS_DENIED(401),
		DC_MODE_MISMATCH(402), 
		INVALID_OFFSET(403),
		INVALID_DESERIALIZER(404);

		


		private static final String SHORT_CODE = "L";

		/**
		 * Scans values() in declaration order and returns the first constant whose number matches.
		 * A number shared by two constants, such as 1510, resolves to APP_ACCOUNT_ALREADY_EXISTS,
		 * which is declared ahead of APP_ACCOUNT_NOT_AVAILABLE_IN_IAM. A number with no match
		 * throws a plain Exception rather than returning null, and -1 finds DUMMY.
		 */
		public static LogErrorCodes findLogErrorCodesByCode(int errorCode) throws Exception{

			LogErrorCodes[] values = LogErrorCodes.values();

			for(LogErrorCodes logErrorCodes :values)
				if(logErrorCodes.getErrorCode() == errorCode)
					return logErrorCodes;	 

			throw new Exception("Invalid error code");
		}

		private final int errorCode;

		LogErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}

		/**
		 * The field initialiser to false runs inside the delegated constructor and then this
		 * assignment replaces it, so true here marks the code as truncating.
		 */
		LogErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode);
			this.isTruncateTrace = isTruncateTrace;
		}

		@Override
		public String getDescription() {
			return name();
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getErrorCodeAsString() {
			return SHORT_CODE + errorCode;
		}

		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}

		private boolean isTruncateTrace = false;

		@Override
		public boolean isTruncateTrace() {
			return isTruncateTrace;
		}
	}

	/**
	 * Builds the same colon-joined form as toString, but for any throwable and a chosen code,
	 * using the throwable's runtime class and message. For example, an IOException with message
	 * "disk" and FILE_NOT_FOUND gives "java.io.IOException:L1:FILE_NOT_FOUND: disk". A null
	 * message ends the string after the description. Both arguments must be non-null.
	 */
	public static String prepareThrowableString(Throwable throwable, ErrorCode errorCode) {
		StringBuilder builder = new StringBuilder(100);
		builder.append(throwable.getClass().getName()).append(":");
		builder.append(errorCode.getErrorCodeAsString());
		builder.append(":").append(errorCode.getDescription());
		String message = throwable.getMessage();
		if (message != null) {
			builder.append(":").append(" ");
			builder.append(message);
		}
		return builder.toString();
	}

	/**
	 * Caller-supplied payload, which stays null until setData is called and is not part of
	 * toString.
	 */
	private Object data = null;
	/**
	 * Extra details, stored as the reference passed in and null until setErrorDetails is called.
	 */
	private Map<String, Object> errorDetailsMap = null;
	protected ErrorCode errCode;
	/**
	 * Computed once from errCode at construction, so getErrorCodeAsString and toString do not
	 * rebuild it.
	 */
	protected String errorCode;

	/**
	 * Uses the code's own truncate flag, and errCode must be non-null because it is dereferenced
	 * here.
	 */
	public LogException(ErrorCode errCode, String message) {
		this(errCode, message, errCode.isTruncateTrace());
	}

	public LogException(ErrorCode errCode, String message, boolean isTruncated) {
		this(errCode, message, null, isTruncated);
	}

	public LogException(ErrorCode errCode, String message, Throwable cause) {
		this(errCode, message, cause, errCode.isTruncateTrace());
	}

	/**
	 * Every constructor ends here. Exception's four-argument form takes the message, the cause,
	 * suppression enabled and whether the stack trace is writable. When isTruncated is true, the
	 * cause is replaced by null and no stack trace is captured, so getCause returns null and
	 * printing shows no frames. For example, LogException(ERROR, "x", ioe, false) keeps ioe and
	 * the trace.
	 */
	public LogException(ErrorCode errCode, String message, Throwable cause, boolean isTruncated) {
		super(message, (isTruncated ? null : cause), true, !isTruncated);
		this.errCode = errCode;
		this.errorCode = errCode.getErrorCodeAsString();
	}

	public LogException(ErrorCode errCode, Throwable cause) {
		this(errCode, cause, errCode.isTruncateTrace());
	}

	/**
	 * Substitutes an empty message, so toString still adds the separator:
	 * LogException(LogErrorCodes.ERROR, cause) prints
	 * "com.zoho.logs.common.exception.LogException:L100:ERROR: ".
	 */
	public LogException(ErrorCode errCode, Throwable cause, boolean isTruncated) {
		this(errCode, "", cause, isTruncated);
	}

	public Object getData() {
		return data;
	}

	@Override
	public ErrorCode getErrorCode() {
		return errCode;
	}

	@Override
	public int getErrorCodeAsInt() {
		return errCode.getErrorCode();
	}

	@Override
	public String getErrorCodeAsString() {
		return errorCode;
	}

	public Map<String, Object> getErrorDetails() {
		return errorDetailsMap;
	}

	public void setData(Object obj) {
		this.data = obj;
	}

	public void setErrorDetails(Map<String, Object> errorDetailsMap) {
		this.errorDetailsMap = errorDetailsMap;
	}

	/**
	 * Uses the runtime class name, so a subclass reports itself: message "lag" gives
	 * "com.zoho.logs.common.exception.AlertException:AE404:ANALYSER_DELAY: lag". A null message
	 * stops after the description, and neither data nor the details map is shown.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(100);
		builder.append(getClass().getName()).append(":");
		builder.append(errorCode);
		builder.append(":").append(errCode.getDescription());
		String message = getMessage();
		if (message != null) {
			builder.append(":").append(" ");
			builder.append(message);
		}
		return builder.toString();
	}

}
