/*
 * Checked exception that carries an ErrorCode next to its message, plus an optional data object
 * and a flag that shortens the message in toString. Constructors take either an ErrorCode or an
 * int that the nested LogErrorCodes enum resolves by scanning its constants; an unknown int fails
 * at construction. toString hands off to the static prepareThrowableString, which
 * RuntimeLogException also calls, so both print as class name, short code with number,
 * description, then the message. In LogErrorCodes each constant pairs an int with a description
 * that is just the constant's name.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.error.ErrorCode;

public class LogException extends Exception {
    /**
     * getErrorCodeAsInt and toString dereference this with no check, so an exception built with a
     * null ErrorCode throws NullPointerException from either of them.
     */
    protected ErrorCode errCode;

    protected String errName;

    /**
     * Free-form payload for whoever catches the exception; it stays null until setData is called,
     * and toString never includes it.
     */
    private Object data = null;

    /**
     * Read only by toString: when true, the message goes through StringUtil.trimToSize with 100
     * and gets "..." appended, even if the message was already short.
     */
    protected boolean isTruncateTrace = false;

    public LogException(ErrorCode errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    /**
     * Takes a number from ErrorConstants that has a LogErrorCodes constant.
     */
    public LogException(int errCode, String message) {
        // The int is resolved before the superclass runs, e.g. 604 becomes INVALID_VALUE; an int
        // with no constant throws IllegalArgumentException instead of creating the exception.
        this(toErrorCode(errCode), message);
    }

    /**
     * Turns the checked Exception from the lookup into an unchecked one so it can be used inside
     * the this(...) call; e.g. 9999 gives the message "Invalid error code: 9999", with the lookup
     * failure as the cause.
     */
    private static ErrorCode toErrorCode(int code) {
        try {
            return LogErrorCodes.findLogErrorCodesByCode(code);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage() + ": " + code, e);
        }
    }

    public LogException(ErrorCode errCode, Throwable cause) {
        super(cause);
        this.errCode = errCode;
    }

    public LogException(ErrorCode errCode, String message, Throwable cause) {
        super(message, cause);
        this.errCode = errCode;
    }

    public ErrorCode getErrorCode() {
        return errCode;
    }

    public int getErrorCodeAsInt() {
        return errCode.getErrorCode();
    }

    public void setData(Object obj) {
        this.data = obj;
    }

    /**
     * Returns this so the flag can be set inline, as in throw new LogException(code,
     * msg).setTruncateTrace(true).
     */
    public LogException setTruncateTrace(boolean isTruncationNeeded) {
        this.isTruncateTrace = isTruncationNeeded;
        return this;
    }

    public Object getData() {
        return data;
    }

    /**
     * Being static, the call in toString is bound at compile time, so toString prints "L" even in
     * a subclass that declares its own getShortCode, unless it also overrides toString.
     */
    public static String getShortCode() {
        return "L";
    }

    @Override
    public String toString() {
        return prepareThrowableString(this, getErrorCode(), getShortCode(), isTruncateTrace);
    }

    /**
     * Builds "class:shortCode+number:description" and then ": message" if the message is non-null;
     * e.g. INVALID_VALUE with message "bad" and short code "L" gives "<class
     * name>:L604:INVALID_VALUE: bad". Neither the cause nor the stack trace is included.
     */
    public static String prepareThrowableString(Throwable throwable, ErrorCode errorCode, String shortCode, boolean isTruncateTrace)
    {
        StringBuilder builder = new StringBuilder(100);

        builder.append(throwable.getClass().getName()).append(":");

        // No separator between short code and number, so RuntimeLogException, which passes "",
        // yields ":604:" where this class yields ":L604:".
        builder.append(shortCode).append(errorCode.getErrorCode());

        builder.append(":").append(errorCode.getDescription());

        String message = throwable.getMessage();

        if (message != null) {
            builder.append(":").append(" ");
            if (isTruncateTrace) {
                builder.append(StringUtil.trimToSize(message, 100)).append("...");
            } else {
                builder.append(message);
            }
        }
        return builder.toString();
    }

    /**
     * Error codes with their numbers; declaration order is not numeric order, and some numbers
     * repeat, so lookups by number depend on order.
     */
    public static enum LogErrorCodes implements ErrorCode {


        DUMMY(-1),

        SUCCESS(0),

        FILE_NOT_FOUND(1),
        ALREADY_EXISTS(12),
        CONNECTION_TIMEOUT(15),
        INVALID_ZIP_PATH(16),
        ERROR(100),
        OUT_OF_MEMORY_ERROR(101),
        SSL_ENGINE_STOPPED(11),
        INVALID_ORG_ID(312),
        CANNOT_LIST_ALL_ORGS(313),
        MAIL_NOT_SENT(314),
        INVALID_DEPLOYMENT(315),
        DB_SYNC_LAG(300),
        ORG_PASSED_ZUID_IS_NULL(501),


        ORG_SPACE_IS_NULL(515),
        NO_DATASPACE_AVAILABLE(518),
        ISC_SIGNATURE_NOT_AUTHORIZED_FOR_ORG(519),
        INVALID_CONFIGURATION(520),
        APP_ACCOUNT_DOESNOT_EXITS_IN_IAMSERVICE(521),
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
        AUTHENTICATION_FAILED_CIPHER_NOT_PRESENT(1204),
        AUTHENTICATION_FAILED_INVALID_CIPHER(1205),
        AUTHENTICATION_FAILED_INVALID_DC(1206),
        AUTHENTICATION_FAILED_INVALID_TIME(1207),
        AUTHENTICATION_FAILED_INVALID_DC_PARAM(1208),


        INVALID_REGEX_PATTERN(1302),
        REGEX_TIMEOUT(6201),
        INVALID_DATE_RANGE(1304),

        INVALID_DATE_FORMAT(1707),


        SUITABLE_PARTITION_NOT_FOUND(1401),

        FAILED_CACHE_MISS_RECOVERY(1405),

        KAFKA_CONFIG_INVALID_VALUE(1407),
        KAFKA_TOPIC_ALREADY_EXISTS(1408),

        INVALID_KEY_VALIDATOR(802),

        PROJECT_NAME_IS_NULL(1504),
        PROJECT_IS_NOT_AVAILABLE(1505),
        USER_DO_NOT_HAVE_ORG_ACCOUNT(1506),
        AUTHENTICATION_NOT_CONFIGURED(1507),
        PROJECT_IS_INACTIVE(1508),

        APP_ACCOUNT_ALREADY_EXISTS(1510),
        APP_ACCOUNT_NOT_AVAILABLE_IN_IAM(1510),
        DATE_RANGE_FILTER_MISMATCH(1511),

        INSTANCE_NOT_FOUND(1603),
        ANALYSER_DELAY(1604),
        DATAPOINT_NOT_AVAILABLE(1605),

        LOGFILETIME_TABLE_EMPTY(1606),

        HANDLER_NOT_AVAILABLE(1608),

        OPERATIONID_NOT_FOUND(1611),
        MAX_SEARCH_ALERT_COUNT_REACHED(1612),


        INDEXER_DELAY(1703),
        INVALID_SEARCH_CRITERIA(1704),
        INVALID_ID(1705),


        DATE_RANGE_NOT_SUPPORTED(1706),
        CANNOT_UPDATE_VALUE(17067),

        INVALID_FILE_NAME(1800),
        CANNOT_INDEX_META_FILE(1801),

        DB_TRANSACTION_NOT_ALLOWED(1803),

        CSRF_NOT_CONFIGURED(2000),
        EAR_REFRESH_TOKEN_NOT_AVAILABLE(2001),


        LABEL_CLUSTER_MAPPING_NOT_EXISTS(2100),
        LABEL_NAME_EXISTS(2105),
        LABEL_STATUS_STILL_USED(2106),
        LABEL_STATUS_NOT_USED(2107),
        MODULE_ID_ALREADY_EXISTS(2108),
        FEATURE_ID_ALREADY_EXISTS(2109),
        SERVICE_ID_COLUMN_NOT_EXISTS(2110),

        ZERO_COUNTRIES_FETCHED(2201),
        INVALID_PARSE_REGEX(2400),

        INVALID_FILE_TYPE(2501),
        DOWNLOADSERVER_DELETE_UNSUCCESSFUL(2502),
        DOWNLOADSERVER_READ_UNSUCCESSFUL(2503),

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

        JOB_NOT_EXECUTED(5001),
        DATACENTER_REPLICATION_FILEENTRY_DISABLED(1115),
        REPLICATION_SERVER_NOT_PRESENT(1117),

        INVALID_SERVER_METRIC_TYPE(7001),
        INVALID_WHITELIST_ID(7003),
        INVALID_QUERY(7005),
        INVALID_WHITELIST_PARAM(7007),
        WHITELIST_CRITERIA_NOT_PRESENT(7008),
        WHITELIST_ALREADY_EXISTS(7009),
        EXCLUDE_RULE_ALREADY_EXISTS(7010),
        INVALID_WHITELIST_FIELD(7011),
        DATA_NOT_FOUND(7013),
        EXCLUDE_CRITERIA_NOT_PRESENT(7014),
        WHITELIST_ID_NOT_FOUND(7015),
        TEMPLATE_NAME_ALREADY_EXISTS(7017),
        INVALID_QUERY_TEMPLATE(7019),
        INVALID_TEMPLATE_ID(7019),
        TEMPLATE_PREFERENCE_LIMIT_REACHED(7021),
        TEMPLATE_ALREADY_CONFIGURED(7023),
        TEMPLATE_FIELD_NOT_PRESENT(7025),

        AUDIT_PARSING_EXCEPTION(7027),
        INVALID_AUDIT_CONFIG(7029),

        JOB_NOT_FOUND(7100),
        JOB_ALREADY_PRESENT(7102),
        MULTIDC_SYNC_DISABLED(7500),
        MULTIDC_FETCH_DISABLED(7501),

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


        /**
         * The number that getErrorCode reports, which is also the one findLogErrorCodesByCode
         * matches on.
         */
        private final int errorCode;

        LogErrorCodes(int i_errorCode) {
            this.errorCode = i_errorCode;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getDescription() {
            // Uses the constant name, so renaming a constant changes the text that toString
            // produces.
            return name();
        }

        /**
         * Returns the first constant in declaration order whose number matches, so for a shared
         * number such as 3502 it always yields DB_IN_RO, never GAC_MODULE_PRESENT; reordering
         * constants changes what an int constructor produces.
         */
        public static LogErrorCodes findLogErrorCodesByCode(int errorCode) throws Exception {
            // values() returns a fresh array on each call and the scan is linear, so every lookup
            // by int walks the constants in order.
            for (LogErrorCodes logErrorCodes : LogErrorCodes.values()) {
                if (logErrorCodes.getErrorCode() == errorCode) {
                    return logErrorCodes;
                }
            }
            throw new Exception("Invalid error code");
        }
    }


}
