/*
 * Holds the shared names for log types, for system fields that start with _zl_, and for log and
 * application field keys, along with the naming patterns and length limits that log types and
 * fields must meet. It also holds a table of predefined log types that is read from logtypes.yaml
 * when the class loads. The static initializer first fills PREDEFINED_LOGTYPE_MAP, then builds
 * LOGTYPE_VS_HEADER_STR from each entry's csv_file_header with _custom_fields appended; the second
 * step reads the first map, so their order matters. getHeaderList splits those header strings into
 * lists on demand and caches one list per log type in a synchronized map. The retention limits are
 * plain public statics that the setters overwrite at any time, with no synchronization.
 */
package com.zoho.logs.logclient.util;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A holder of static constants and lookups only; every member is static, and the nested classes
 * group plain field-name keys by the kind of log they appear in.
 */
public class LogTypes
{
    /**
     * Declared before the static block, and static initializers run in source order, so the logger
     * is already set when getPredefinedLogTypeMap logs the parsed map during class loading.
     */
    private static final Logger LOGGER = Logger.getLogger(LogTypes.class.getName());
    public static final String MULTIPLEX_LOG_STRING = "multiplex";
    public static final String ACCESS_LOG_STRING = "access";
    public static final String APPLICATION_LOG_STRING = "application";
    public static final String OTHERS_LOG_STRING = "others";
    public static final String SAS_LOG_STRING = "sas";
    public static final String RSYSLOGSTATS_LOG_STRING = "rsyslogstats";
    public static final String NGINX_LOG_STRING = "nginx";
    public static final String GC_LOG_STRING = "gc";
    public static final String FIREWALL_LOG_STRING = "firewall";
    public static final String FORTI_FIREWALL_PERFSTATS_LOG = "fortiperf";
    public static final String FORTI_FIREWALL_EVENT_LOG = "fortievent";
    public static final String FORTI_FIREWALL_TRAFFIC_LOG = "fortitraffic";
    public static final String FORTI_FIREWALL_NP_SESSION_LOG = "fortinp";
    public static final String SQUID_PROXY_LOG_STRING = "squidproxy";
    public static final String JAVA_APPLICATION_LOG_STRING = "javaapplication";
    public static final String DFS_APPLICATION_LOG_STRING = "dfsapplication";
    public static final String DFS_FILE_STATS_LOGTYPE = "dfsfilestats";
    public static final String AWS_ACCESS_LOG_STRING = "awsaccess";
    public static final String PNSWMSLOG_STRING = "pnswmslog";
    public static final String SQUID_PROXY_SERVICE_NAME = "security";
    public static final String CSP_LOG_STRING = "csp";
    public static final String WMSEVENTLOGSTRING = "wmseventlog";
    public static final String WMSMSGLOGSTRING = "wmsmsglog";
    public static final String WMSSESSIONLOGSTRING = "wmssessionlog";
    public static final String DFSTRANSACTION_LOG_STRING = "dfstransaction";
    public static final String DRTRANSACTION_LOG_STRING = "drtransaction";
    public static final String TINY_ACCESS_LOG_STRING = "tinyaccess";
    public static final String THROWABLE_LOG_STRING = "throwablelogs";
    public static final String TESCHEDULE = "teschedule";
    public static final String TIMERTASK = "timertask";
    public static final String CRITICAL_EVENT_LOG_STRING = "criticalevents";
    public static final String SENSITIVEINFO_LOG_STRING = "sensitiveinfo";
    public static final String MEAPPLOG_LOG_STRING = "meapplog";
    public static final String MEACCESS_LOG_STRING = "meaccesslog";
    public static final String MEUNPARSED_LOG_STRING = "meunparsedlog";
    public static final String TLS_LOG_STRING = "tls";
    public static final String REWRITE_LOG = "rewrite";
    public static final String CORP_ACCESS_LOG_STRING = "corpaccess";
    public static final String METRIC_BEAT_LOG_STRING = "metricbeat";
    public static final String TEST_METRIC_BEAT_LOG_STRING = "testmetricbeat";
    /**
     * These names contain hyphens and still match LOGTYPE_NAME_PATTERN, which allows letters,
     * digits and hyphens; "otelmetric-exponential-histogram" is 32 characters, inside the 2 to 50
     * range given by the length limits below.
     */
    public static final String OTEL_METRIC_GAUGE_LOG_STRING = "otelmetric-gauge";
    public static final String OTEL_METRIC_SUM_LOG_STRING = "otelmetric-sum";
    public static final String OTEL_METRIC_HISTOGRAM_LOG_STRING = "otelmetric-histogram";
    public static final String OTEL_METRIC_EXPONENTIAL_HISTOGRAM_LOG_STRING = "otelmetric-exponential-histogram";
    public static final String OTEL_METRIC_SUMMARY_LOG_STRING = "otelmetric-summary";
    public static final String CATALINA_LOG_STRING = "catalina";
    public static final String NO_HUP_LOG_STRING = "nohup";
    public static final String WEAK_CIPHER_LOG_STRING = "weakcipher";
    public static final String CIPHER_STATS_LOG_STRING = "cipher";
    public static final String ZSECEVENTS_LOG_STRING = "zsecevents";
    public static final String L7_ERRORLOGS_STRING = "l7errorlogs";
    public static final String L7_LOGS_STRING = "l7logs";
    public static final String PUPPETACCESS_LOGS_STRING = "puppetaccess";
    public static final String PUPPETAPPLICATION_LOGS_STRING = "puppetapplication";
    public static final String GRPC_ACCESS_LOG_STRING = "grpcaccess";
    public static final String INFLUX_DB = "influxdb";
    public static final String CORRELATION_STATS_LOGTYPE = "zlcorrelationstats";
    public static final String CORRELATION_LOGTYPE = "zlcorrelation";
    public static final String ML_INDEX_DATA = "zlmlindexdata";
    public static final String STATE_INDEX_LOGTYPE = "zlstateindex";
    public static final String HLOG = "hlog";
    /**
     * Several log type names below begin with this prefix, for example "zlcorrelation", "zlaudit"
     * and "zlairequest", and so does SCHEDULED_VIEW_LOGTYPE_PREFIX "zlsv".
     */
    public static final String SYSTEM_DEFINED_LOGTYPE_PREFIX = "zl";
    public static final String AUDITLAUREL_LOGTYPE = "auditlaurel";
    public static final String APPCONNECTOR_STATUS_LOGTYPE = "appconnectorstatus";
    public static final String AUDIT_LOGS_LOGTYPE = "zlaudit";
    public static final String USERACTIVITY_LOGTYPE = "useractivity";
    public static final String USERSTATUS_LOGTYPE = "userstatus";
    public static final String BUILDTASKS_LOGTYPE = "buildtasks";
    public static final String KAFKA_REQUEST_LOGTYPE = "kafkarequest";
    public static final String DNS_QUERY_LOGTYPE = "dnsquery";
    public static final String PASSIVE_DNS_LOGTYPE = "passivedns";
    public static final String CISCO_FTD_LOGTYPE = "ciscologs";
    public static final String GALLAGHER_EVENTS_LOGTYPE = "gallagherevents";
    public static final String ARUBA_DEVICE_LOGS_LOGTYPE = "arubadevicelogs";
    public static final String PALO_ALTO_LOGTYPE = "paloaltologs";
    public static final String PALO_ALTO_TRAFFIC_LOGTYPE = "paloaltotraffic";
    public static final String PALO_ALTO_CONFIG_LOGTYPE = "paloaltoconfig";
    public static final String PALO_ALTO_SYSTEM_LOGTYPE = "paloaltosystem";
    public static final String CLICKHOUSE_LOGTYPE = "clickhouse";
    /**
     * Each enricher key is a literal name followed by "$", so ENRICHER_LENGTH is the string
     * "length_enricher$". Used as a regular expression, the trailing "$" anchors a match to the
     * end of the input, and ENRICHER_KEY_END_PATTERN "_enricher$" has the same shape.
     */
    public static final String ENRICHER_ZAC_SERVICE_NAME = "zac_service_name_enricher" + "$";
    public static final String ENRICHER_ZAC_GROUP_NAME = "zac_group_name_enricher" + "$";
    public static final String ENRICHER_PUBLIC_IP = "public_ip_enricher" + "$";
    public static final String ENRICHER_ZAC_COMPONENT_NAME = "zac_component_name_enricher" + "$";
    public static final String ENRICHER_TIP_INDICATOR = "tip_indicator_enricher" + "$";
    public static final String ENRICHER_LENGTH = "length_enricher" + "$";
    public static final String E_ENRICHED_FIELD_NAME = "e_enriched_field_name";
    public static final String ENRICHER_KEY_END_PATTERN = "_enricher" + "$";
    /**
     * The final modifier fixes only the reference; the HashSet itself can still be changed by any
     * caller, and it holds the three lower-case values shown.
     */
    public static final Set<String> INDICATOR_TYPES = new HashSet<>(Arrays.asList("ip","domain","url"));
    public static final String ENRICHED_FIELD_CONVENTION = "_zle_";
    public static final String NIMBUS_ACCESS_CUSTOM_LOG_STRING = "nimbusaccess";
    public static final String ZOHO_CDN_CUSTOM_LOG_STRING = "zohocdn";
    public static final String OSL_BATCHING_STATS_LOGTYPE = "oslbatchingstats";
    public static final String LABEL_STATS_LOGTYPE = "labelstats";
    public static final String FILEIMPORT_STATS_LOGTYPE = "fileimportstats";
    public static final String TEST_COMMON_PREDEFINED_LOGTYPE_NONZOHO = "zltestcommon";
    public static final String AI_FEATURE_LOGTYPE = "zlairequest";
    public static final String PFSENSE_EVENT_LOG_STRING = "pfsevents";
    public static final String PFSENSE_ACCESS_LOG_STRING = "pfsaccess";
    public static final String PFSENSE_INTRUSION_LOG_STRING = "pfsintrusion";
    public static final String CUSTOM_FIELDS = "_custom_fields";
    /**
     * Every SF_ constant below is this prefix plus a suffix, built by compile-time concatenation,
     * so SF_ORGID is "_zl_orgid" and SF_LOGTYPE is "_zl_logtype".
     */
    public static final String SYSTEMFIELD_START_PATTERN = "_zl_";
    public static final String SF_ORGID = SYSTEMFIELD_START_PATTERN + "orgid";
    public static final String SF_SOURCEID = SYSTEMFIELD_START_PATTERN + "source";
    public static final String SF_LOGTYPE = SYSTEMFIELD_START_PATTERN + "logtype";
    public static final String SF_LOGFORMAT = SYSTEMFIELD_START_PATTERN + "logformat";
    public static final String SF_TAG = SYSTEMFIELD_START_PATTERN + "tag";
    public static final String SF_CATEGORY = SYSTEMFIELD_START_PATTERN + "category";
    public static final String SF_TIMESTAMP = SYSTEMFIELD_START_PATTERN + "timestamp";
    public static final String SF_FORMATTEDTIMESTAMP = SYSTEMFIELD_START_PATTERN + "formatted_timestamp";
    public static final String SF_APPIP = SYSTEMFIELD_START_PATTERN + "host";
    public static final String SF_RELAY_IP = SYSTEMFIELD_START_PATTERN + "relay_ip";
    public static final String SF_FILENAME = SYSTEMFIELD_START_PATTERN + "file";
    public static final String SF_PATH = SYSTEMFIELD_START_PATTERN + "path";
    public static final String SF_ENTRY_EXTENSION = SYSTEMFIELD_START_PATTERN + "entry_extension";
    public static final String SF_RECEIVEDTIMESTAMP = SYSTEMFIELD_START_PATTERN + "received_time";
    public static final String SF_FORMATTEDRECEIVEDTIMESTAMP = SYSTEMFIELD_START_PATTERN + "formatted_received_time";
    public static final String SF_RAWMESSAGE = SYSTEMFIELD_START_PATTERN + "raw";
    public static final String SF_UPLOADTAG = SYSTEMFIELD_START_PATTERN + "upload_tag";
    public static final String SF_UNPARSEABLEDATA = SYSTEMFIELD_START_PATTERN + "unparseable_data";
    public static final String SF_GROUPNAME = SYSTEMFIELD_START_PATTERN + "group_name";
    public static final String SF_LOCATION = SYSTEMFIELD_START_PATTERN + "location";
    public static final String SF_FILEID = SYSTEMFIELD_START_PATTERN + "file_id";
    public static final String SF_ENTRYNAME = SYSTEMFIELD_START_PATTERN + "entry";
    public static final String SF_ENTRYNAME_GENERIC = SYSTEMFIELD_START_PATTERN + "entry_generic";
    public static final String SF_ENTRYID = SYSTEMFIELD_START_PATTERN + "entry_id";
    public static final String SF_REINDEX_ENRTYID = SYSTEMFIELD_START_PATTERN + "reindex_entry_id";
    public static final String SF_ENTRY_LINE_NO = SYSTEMFIELD_START_PATTERN + "entry_line_no";
    public static final String SF_CUSTOM_TAG1 = SYSTEMFIELD_START_PATTERN + "custom_tag1";
    public static final String SF_CUSTOM_TAG2 = SYSTEMFIELD_START_PATTERN + "custom_tag2";
    public static final String SF_DOC_NO = SYSTEMFIELD_START_PATTERN + "doc_no";
    public static final String SF_FILE_NAME = SYSTEMFIELD_START_PATTERN + "filename";
    public static final String SF_SECOND_OF_DAY = SYSTEMFIELD_START_PATTERN + "second_of_day";
    public static final String SF_DISCARD = SYSTEMFIELD_START_PATTERN + "discard";
    public static final String SF_SEARCH = SYSTEMFIELD_START_PATTERN + "search";
    public static final String SF_ARCHIVE = SYSTEMFIELD_START_PATTERN + "archive";
    public static final String SF_EXCLUDE_TYPE = SYSTEMFIELD_START_PATTERN + "exclude_type";
    public static final String SF_FILE_FULLY_INDEXED = SYSTEMFIELD_START_PATTERN + "file_fully_indexed";
    public static final String SF_SERVICE_NAME = SYSTEMFIELD_START_PATTERN + "service_name";
    public static final String SF_PROCESS_ID = SYSTEMFIELD_START_PATTERN + "process_id";
    public static final String SF_BATCH_REQ_ID = SYSTEMFIELD_START_PATTERN + "batch_req_id";
    public static final String SF_UNIQUE_ID = SYSTEMFIELD_START_PATTERN + "unique_id";
    public static final String SF_PARSER = SYSTEMFIELD_START_PATTERN + "parser";
    public static final String SF_PARSE_STATUS = SYSTEMFIELD_START_PATTERN + "parse_status";
    public static final String SF_MALFORMED_FIELDS = SYSTEMFIELD_START_PATTERN + "malformed_fields";
    public static final String SF_TIMESTAMP_DERIVED_FIELD = SYSTEMFIELD_START_PATTERN + "timestamp_derived_field";
    public static final String SF_KAFKA_OFFSET = SYSTEMFIELD_START_PATTERN + "koffset";
    public static final String SF_KAFKA_TOPIC_ID = SYSTEMFIELD_START_PATTERN + "kmqtopicid";
    public static final String SF_PARTITION_TYPE_ID = SYSTEMFIELD_START_PATTERN + "kpartitiontid";
    public static final String SF_ZAC_SERVICE_NAME = SYSTEMFIELD_START_PATTERN + "zac_service_name";
    public static final String SF_ZAC_COMPONENTS = SYSTEMFIELD_START_PATTERN + "zac_components";
    /**
     * Unlike their neighbours, these four keys carry no _zl_ prefix and are bare names such as
     * "name" and "account".
     */
    public static final String SF_ZAC_COMPONENT_NAME = "name";
    public static final String SF_ZAC_COMPONENT_ACCOUNT = "account";
    public static final String SF_ZAC_COMPONENT_GROUP_NAME = "group_name";
    public static final String SF_ZAC_COMPONENT_BASEDIR = "basedir";
    /**
     * The schedule-view keys also use the _zl_ prefix, followed by "sv_", giving for example
     * "_zl_sv_rollup_count".
     */
    public static final String SV_ROLLUP_COUNT = SYSTEMFIELD_START_PATTERN + "sv_rollup_count";
    public static final String SV_VIEW_ID = SYSTEMFIELD_START_PATTERN + "sv_view_id";
    public static final String SV_DFS_FILE_START_TIME = SYSTEMFIELD_START_PATTERN + "sv_dfs_start_time";
    public static final String SV_DFS_FILE_END_TIME = SYSTEMFIELD_START_PATTERN + "sv_dfs_end_time";
    public static final String SV_ROLLUP_FREQUENCY = SYSTEMFIELD_START_PATTERN + "sv_rollup_frequency";
    /**
     * Lists the five schedule-view keys in declaration order. The array reference is final but its
     * elements are not, so every user shares the same writable array.
     */
    public static final String[] SCHEDULE_VIEW_DEFAULT_FIELDS = new String[]{SV_ROLLUP_COUNT, SV_VIEW_ID, SV_DFS_FILE_START_TIME, SV_DFS_FILE_END_TIME, SV_ROLLUP_FREQUENCY};
    public static final String SF_SIZE = SYSTEMFIELD_START_PATTERN + "size";
    public static final String REMOTE_SERVICE_NAME = "remote_service_name";
    public static final String REMOTE_IP_TYPE="remote_ip_type";
    /**
     * A custom-field prefix; ZAC_SERVICE_NAME further down equals this prefix plus
     * "zac_service_name", while SF_ZAC_SERVICE_NAME uses the _zl_ prefix for the same suffix.
     */
    public static final String CUSTOMFIELD_START_PATTERN             = "_c_";
    /**
     * Matches one or more letters, digits or hyphens and nothing else, so "nginx" and
     * "otelmetric-sum" match while "my_type" (underscore) and "" do not. Length is checked by the
     * separate MIN and MAX limits, not by this pattern.
     */
    public static final Pattern LOGTYPE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9-]+$");
    /**
     * This prefix itself starts with SYSTEM_DEFINED_LOGTYPE_PREFIX "zl", so any name with it also
     * passes a "zl" prefix test.
     */
    public static final String SCHEDULED_VIEW_LOGTYPE_PREFIX ="zlsv";
    /**
     * Three distinct integer codes, 1, 2 and 3; nothing in this file reads them.
     */
    public static final int SF_EXCLUDE_TYPE_EXCLUDE = 1;
    public static final int SF_EXCLUDE_TYPE_INCLUDE = 2;
    public static final int SF_EXCLUDE_TYPE_DEFAULT = 3;
    /**
     * The first character must be a letter, underscore or hyphen, followed by at least one letter,
     * digit, underscore or hyphen. This makes two characters the shortest match, in line with
     * MIN_FIELD_NAME_LENGTH: "a1" matches, while "a" and "1a" do not.
     */
    public static final Pattern FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z_-][a-zA-Z0-9_-]+$");
    /**
     * Same as FIELD_NAME_PATTERN except that dots are allowed after the first character, so
     * "rule_tags.tag_name" matches here but not there, and a leading dot as in ".a" matches
     * neither.
     */
    public static final Pattern NESTED_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z_-][a-zA-Z0-9._-]+$");
    /**
     * The field name bounds apply to a single name, and MAX_FQ_FIELD_NAME_LENGTH gives the larger
     * 200-character bound; the regular expressions above do not enforce any upper length.
     */
    public static final int MIN_FIELD_NAME_LENGTH = 2;
    public static final int MAX_FIELD_NAME_LENGTH = 64;
    public static final int MAX_FQ_FIELD_NAME_LENGTH = 200;
    public static final int FIELD_MAX_GROUPBY_CHAR = 100;
    public static final int MIN_LOGTYPE_NAME_LENGTH = 2;
    public static final int MAX_LOGTYPE_NAME_LENGTH = 50;
    /**
     * Written as a literal, this equals SYSTEMFIELD_START_PATTERN + "audit_data".
     */
    public static final String AUDIT_RELATION_CHILD_FIELD = "_zl_audit_data";
    public static final String INDEX_IDENTIFIER                    = "indexIdentifier";
    public static final String RECORD_IDENTIFIER                   = "recordIdentifier";
    public static final String AUDITABLE                           = "auditable";
    public static final String CHILD                               = "child";
    public static final String MUTABLE_TYPE = "mutableType";
    public static final String COMMON_LOGTYPE_CONVENTION = "commonlt";
    public static final String COMMON_LOGTYPE_COMMON_FIELD_CONVENTION = "zlcommon_";
    public static final String COMMON_LOGTYPE_HYBRID_FIELD_CONVENTION = "zlhybrid_";
    /**
     * The literal equals CUSTOMFIELD_START_PATTERN + "zac_service_name", that is
     * "_c_zac_service_name".
     */
    public static final String ZAC_SERVICE_NAME = "_c_zac_service_name";

    /**
     * Bare field-name keys with no system prefix; several values, such as "thread_id", are the
     * same strings as those in ApplicationLogFields.
     */
    public static class LogFields
    {
        public static final String MESSAGE          = "message";
        public static final String ORI_TIMESTAMP    = "ori_time_stamp";
        public static final String HOSTNAME    		= "hostname";
        public static final String APP    			= "app";
        public static final String PROC_ID    		= "procid";
        public static final String FACILITY 		= "facility";
        public static final String SEVERITY 		= "severity";
        public static final String MNEMONICS 		= "mnemonic";
        public static final String TOTAL_ES_SEARCH_CALLS = "total_es_search_calls";
        public static final String TOTAL_MATCHED_DOCS = "total_matched_docs";
        public static final String PROCESSING_TYPE = "processing_type";
        public static final String BULK_PROCESS = "bulk_process";
        public static final String PROCESSING_DELAY = "processing_delay";
        public static final String CMD              = "cmd";
        public static final String TIME_HISTO       = "timehisto";
        public static final String SYSLOG_PRIORITY  = "syslog_priority";
        public static final String LEVEL            = "level";
        public static final String THREAD_ID        = "thread_id";
        public static final String PROCESS_ID        = "pid";
        public static final String CONNECTION_ID    = "connection_id";
        public static final String SERVER_NAME      = "server_name";
        public static final String RESTART_TYPE_CODE= "restart_type_code";
        public static final String RESTART_TYPE     = "restart_type";
        public static final String REMOTE_IP        = "remote_ip";
        public static final String METHOD           = "method";
        public static final String REQUEST_URI      = "request_uri";
        public static final String PROTOCOL         = "protocol";
        /**
         * REFERRER and REFERER are two different strings, "referrer" and "referer", so they name
         * two separate keys rather than one.
         */
        public static final String REFERRER         = "referrer";
        public static final String REFERER          = "referer";
        public static final String REFERRER_DOMAIN  = "referrer_domain";
        public static final String REFERRER_URI     = "referrer_uri";
        public static final String UPSTREAM_URI     = "upstream_uri";
        public static final String UPSTREAM_ADDRESS = "upstream_addr";
        public static final String UPSTREAM_PORT    = "upstream_port";
        public static final String HOST             = "host";
        public static final String HOST_PORT        = "host_port";
        public static final String TIME_TAKEN       = "time_taken";
        public static final String UPSTREAM_RESPONSE_TIME = "upstream_response_time";
        public static final String UPSTREAM_DETAILS = "upstream_details";
        public static final String REQUEST_HEADER   = "request_headers";
        public static final String RESPONSE_HEADER  = "response_headers";
        public static final String PARAMS           = "params";
        public static final String LOG_TIMESTAMP   = "logtimestamp";
        public static final String CREATION_TIME   = "creationtime";
        public static final String CR_START_TIME   = "rule_start_time";
        public static final String CR_END_TIME     = "rule_end_time";
        public static final String CR_RULE_PROCESS_START_TIME     = "rule_process_start_time";
        public static final String CR_RULE_PROCESS_END_TIME     = "rule_process_end_time";
        public static final String CR_RULE_ID      = "rule_id";
        public static final String CR_WORKER_ID    = "worker_id";
        public static final String CR_WORKER_TYPE   = "worker_type";
        public static final String CR_RULE_NAME    = "rule_name";
        public static final String CR_METRICS_TIME_TAKEN = "metrics_time_taken";
        public static final String CR_SEARCH_SERVICE_NAME = "search_service_name";
        public static final String CR_SEVERITY = "rule_severity";
        public static final String CR_TAGS = "rule_tags";
        public static final String CR_TYPE = "rule_type";
        public static final String CR_MEAN_TIME_TO_DETECT = "mean_time_to_detect";
        public static final String CR_RE_RUN_ID    = "re_run_id";
        public static final String CR_CENTRAL_SOC_BLACKLIST_FIELDS = "central_soc_blacklist_fields";

        public static final String CR_ZQ_PRODUCED_TIME = "zq_produced_time";
        public static final String CR_DFS_WRITE_TIME  = "dfs_write_time";
        public static final String CR_MSG_TIME_TO_ZQ_PRODUCED_TIME = "tt_msgTime_to_zqProducedTime";
        public static final String CR_MSG_TIME_TO_DFS_WRITE_TIME = "tt_msgTime_to_DfsWriteTime";
        public static final String CR_PRODUCED_TIME_TO_DFS_WRITE_TIME = "tt_zqProducedTime_to_DfsWriteTime";
        public static final String CR_CREATE_TICKET = "create_ticket";
        public static final String CR_THREAT_IP = "threat_ip";
        public static final String CR_THREAT_DOMAIN = "threat_domain";
        public static final String CR_THREAT_URI = "threat_uri";
        public static final String CR_SELECT_FIELD_VS_ALIAS = "select_field_vs_alias";
        public static final String CR_RULE_ORG = "rule_org";
        public static final String CR_RULE_SERVICE = "rule_service";
        public static final String CR_RULE_DEPLOYMENT = "rule_deployment";
        public static final String DEVIATION_TYPE = "deviation_type";
        public static final String DEVIATION_PERCENTAGE = "deviation_percentage";
        public static final String EVENT_INFO = "event_info";
        public static final String ALERT_FROM_LEARNING = "alert_from_learning";
        public static final String CR_FIELD_NAME = "field_name";
        public static final String CR_INDICATOR_DETAILS = "indicator_details";
        public static final String CR_TIP_CONFIDENCE_SCORE = "confidence_score";
        public static final String CR_TIP_INDICATOR_CATEGORIES = "indicator_categories";
        public static final String CR_TIP_REPORTING_SOURCE = "reporting_source";
        public static final String CR_TAG_NAME = "tag_name";
        public static final String CR_TAG_VALUE = "tag_value";
        /**
         * Each dotted path is CR_TAGS plus "." plus the tag key, for example "rule_tags" + "." +
         * "tag_name". Because of the dot, these names pass NESTED_FIELD_NAME_PATTERN but fail
         * FIELD_NAME_PATTERN.
         */
        public static final String CR_TAGS_DOT_TAG_NAME = "rule_tags.tag_name";
        public static final String CR_TAGS_DOT_TAG_VALUE = "rule_tags.tag_value";
        public static final String CR_ALERT_CAUSE   = "alert_cause";

        public static final String TYPESOURCE       = "typesource";
        public static final String TYPEFACILITY     = "typefacility";
        public static final String TYPESEVERITY     = "typeseverity";
        public static final String DEVICETYPE       = "devicetype";
        public static final String EVENT            = "event";
        public static final String EVENT_ID         = "event_id";
        public static final String SOURCE           = "source";
        public static final String FILENAME         = "filename";
        public static final String EVENT_CORRELATOR = "event_correlator";
        public static final String CONNECTION_TYPE  = "connection_type";
        public static final String MODULE           = "module";
        public static final String CONTEXT          = "context";
        public static final String SLOT             = "slot";
        public static final String PRODUCT_NAME     = "product_name";
        public static final String MODE             = "mode";
        public static final String MSGID            = "msgid";

        public static final String ROLE             = "role";
        public static final String USERNAME         = "username";
        public static final String LOG_LEVEL        = "log_level";
        public static final String DOMAIN           = "domain";

    }

    /**
     * Keys for application log records; REQ_ID and REQID are both "req_id", so either constant
     * yields the same key.
     */
    public static class ApplicationLogFields
    {
        public static final String EXCEPTION        = "exception";
        public static final String THROWABLE        = "throwable";
        public static final String MESSAGE_PARAMS   = "message_params";
        public static final String WAR_NAME         = "war_name";
        public static final String TICKET_DIGEST    = "ticket_digest";
        public static final String LOGGER_KEY       = "logger_key";
        public static final String ZUID             = "zuid";
        public static final String LINE_NO          = "line_no";
        public static final String LOGGER_NAME      = "logger_name";
        public static final String CLASS_NAME       = "class_name";
        public static final String THREAD_ID        = "thread_id";
        public static final String THREAD_NAME      = "thread_name";
        public static final String VALUE            = "value";
        public static final String MESSAGE          = "message";
        public static final String LEVEL            = "level";
        public static final String REQ_ID           = "req_id";
        public static final String INDEX            = "index";
        public static final String METHOD           = "method";
        public static final String ID               = "_id";
        public static final String ZAAID            = "zaaid";
        public static final String ORI_TIME_STAMP        = "ori_time_stamp";
        public static final String REQID            = "req_id";
        public static final String SEQ_ID           = "seq_id";
        public static final String THROWABLE_TRACE_DIGEST = "throwable_trace_digest";
        public static final String ACTION_RULE = "action_rule";
        public static final String IS_EXCEPTION_SUPPRESSED = "is_exception_suppressed";

    }

    /**
     * These values spell out the _zl_ prefix directly instead of building it from
     * SYSTEMFIELD_START_PATTERN, but the resulting strings have the same form as the SF_
     * constants.
     */
    public static class SystemFields
    {
        public static final String SYSLOG_PRIORITY  = "_zl_syslog_priority";
        public static final String SYSLOG_FACILITY  = "_zl_syslog_facility";
        public static final String SYSLOG_SEVERITY  = "_zl_syslog_severity";
    }

    /**
     * Three enum constants with no fields or methods; nothing in this file reads them.
     */
    public enum MODIFICATION_META
    {
        MASKED_AT_ORIGIN,
        MASKED_AT_SERVER,
        TRUNCATED;
    }

    /**
     * Maps each predefined log type name to its raw definition map from the YAML file, where a
     * definition may carry a "csv_file_header" entry. It is assigned once, in the static block.
     */
    private static final Map<String, Map> PREDEFINED_LOGTYPE_MAP;
    private static final Map<String, String> LOGTYPE_VS_HEADER_STR;
    /**
     * Filled lazily by getHeaderList. It is not final, and it is wrapped with
     * Collections.synchronizedMap so that single get and put calls from several threads do not
     * corrupt the HashMap.
     */
    private static Map<String, List<String>> logTypeNameVsHeaderList = Collections.synchronizedMap(new HashMap<String, List<String>>());

    /**
     * Filled through an anonymous HashMap subclass whose instance initializer runs the puts. Key 4
     * is absent, so get(4) returns null, and the map stays writable by any caller.
     */
    public static final Map<Integer, String> TYPE_VS_NAME = new HashMap<Integer, String>()
    {
        {
            put(1, "HTTP");
            put(2, "TCP");
            put(3, "UDP");
            put(5, "UPLOAD");
            put(6, "WEBSOCKET");
        }
    };

    /**
     * The leading slash makes Class.getResourceAsStream resolve this path from the classpath root
     * rather than relative to this class's package.
     */
    private static final String LOGTYPE_YAML_FILE_LOCATION_AGENT = "/conf/Default/logtypes.yaml";

    public static final String META_KEY = "_zl_meta";

    /**
     * Runs after the field initializers above it and before the retention fields below it. Both
     * maps have to be built here because they are final statics.
     */
    static
    {
    	try
        {
            PREDEFINED_LOGTYPE_MAP = MapUtil.makeImmutable(getPredefinedLogTypeMap());
            // Has to come after the assignment above, because getLogTypeVsHeaderStrMap iterates
            // PREDEFINED_LOGTYPE_MAP, which would still be null if the two lines were swapped.
            LOGTYPE_VS_HEADER_STR = MapUtil.makeImmutable(getLogTypeVsHeaderStrMap());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while executing loadNameVsIntMap", e);
            // Any parse failure aborts class initialization. Under Java's rules, later uses of
            // LogTypes in the same class loader then fail with NoClassDefFoundError instead of
            // seeing half-built maps.
            throw new ExceptionInInitializerError(e);
        }
	}

	/**
	 * Adjustable limits and defaults, starting at 60, 30, 30 and 10. They are neither final nor
	 * volatile, so a value written by a setter on one thread is not guaranteed to become visible
	 * to other threads right away.
	 */
	public static int logtypes_storage_max = 60;
    public static int logtypes_index_max = 30;
    public static int logtypes_storage_default = 30;
    public static int logtypes_index_default = 10;

    /**
     * Stores the argument as given, with no range check and no check against the matching default,
     * so a maximum below logtypes_storage_default is accepted.
     */
    public static void setLogtypesStorageMax(int maxStorageRetention)
    {
    	logtypes_storage_max = maxStorageRetention;
    }
    public static void setLogtypesIndexMax(int maxIndexRetention)
    {
    	logtypes_index_max = maxIndexRetention;
    }
    
    public static void setLogtypesStorageDefault(int defaultStorageRetention)
    {
    	logtypes_storage_default=defaultStorageRetention;
    }
    
    public static void setLogtypesIndexDefault(int defaultIndexRetention)
    {
    	logtypes_index_default=defaultIndexRetention;
    }
    public static final int LOGTYPES_STORAGE_ZODOOR = 2190;

    //This function returns the predefined_logtype_json seperated by LOGTYPE (which is the key)
    private static Map<String, Map> getPredefinedLogTypeMap() throws Exception
    {
        // Tries the classpath resource first; if IOUtil.parseYAML throws for it, the same path
        // string is passed to the String overload of parseYAML instead. A failure there propagates
        // to the static block.
        Map<String, Map> predefinedLogTypeMap;
        try
        {
            predefinedLogTypeMap = IOUtil.parseYAML(LogTypes.class.getResourceAsStream(LOGTYPE_YAML_FILE_LOCATION_AGENT));
        }
        catch (Exception e)
        {
            predefinedLogTypeMap = IOUtil.parseYAML(LOGTYPE_YAML_FILE_LOCATION_AGENT);
        }
        // Logs the entire parsed definition map at INFO once, while the class loads.
        LOGGER.log(Level.INFO, "LogTypes Defn {0}", predefinedLogTypeMap);
        return predefinedLogTypeMap;
    }

    /**
     * Keeps only log types whose definition has a csv_file_header and skips the rest. For example,
     * a header "time level message" becomes "time level message _custom_fields", so _custom_fields
     * is always the last column.
     */
    private static Map<String, String> getLogTypeVsHeaderStrMap() throws Exception
    {
        Map<String, String> logTypeNameVsHeaderStr = new HashMap<String, String>();
        for(Iterator<Map.Entry<String, Map>> it = PREDEFINED_LOGTYPE_MAP.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, Map> entry = it.next();
            String logTypeName = entry.getKey();
            Map logTypeDefn = entry.getValue();
            // The cast assumes the YAML value is a string. Any other type throws
            // ClassCastException, which reaches the static block and fails class loading.
            String headerStr = (String) logTypeDefn.get("csv_file_header"); //NO I18N
            if(headerStr != null)
            {
                // The space before _custom_fields matches the single-space separator that
                // getHeaderList later splits on.
                headerStr = headerStr.concat(" "+ LogTypes.CUSTOM_FIELDS); //NO I18N
                logTypeNameVsHeaderStr.put(logTypeName, headerStr);
            }
        }
        return logTypeNameVsHeaderStr;
    }


    /**
     * Returns the key set of the loaded map itself rather than a copy, so every call gives a view
     * of the same map.
     */
    public static Set<String> getPredefinedLogTypesNameSet()
    {
        return PREDEFINED_LOGTYPE_MAP.keySet();
    }

    /**
     * The caller must pass a predefined name: for an unknown name get returns null and the
     * containsKey call throws NullPointerException.
     */
    public static boolean isCSVFileHeaderPresentForLogType(String logTypeName)
    {
        return PREDEFINED_LOGTYPE_MAP.get(logTypeName).containsKey("csv_file_header");
    }

    /**
     * Returns the column names for a log type, always ending in _custom_fields; log types without
     * a CSV header get a list holding only that name.
     */
    public static List<String> getHeaderList(String logTypeName)
    {
        // The cache is a synchronized HashMap filled lazily. Every caller receives the same list
        // instance, so callers must not modify the returned list.
        if (logTypeNameVsHeaderList.containsKey(logTypeName))
        {
            // The containsKey check and this get are two separate calls, so two threads that miss
            // together both build a list, and the later put wins; both lists hold the same names.
            return logTypeNameVsHeaderList.get(logTypeName);
        }
        // Stays null only if an exception occurs before the assignment below; in that case the
        // method returns null and caches nothing.
        List<String> headerList = null;
        try
        {
            if(LOGTYPE_VS_HEADER_STR.containsKey(logTypeName))
            {
                // Splits on one space, so "time level _custom_fields" becomes [time, level,
                // _custom_fields]. Arrays.asList gives a fixed-size list, so add or remove calls
                // on it throw UnsupportedOperationException.
                headerList = Arrays.asList(LOGTYPE_VS_HEADER_STR.get(logTypeName).split(" "));
            }
            else
            {
                // Unknown or header-less log types get a new ArrayList holding only
                // _custom_fields, and that list is also cached, so later calls return the same
                // instance.
                headerList = new ArrayList<String>();
                headerList.add(CUSTOM_FIELDS);
            }
            // Caching happens only after a list has been built, so a failed build is tried again
            // on the next call.
            logTypeNameVsHeaderList.put(logTypeName, headerList);
        }
        catch (Exception e)
        {
            // The exception is logged at INFO and not rethrown, so callers see a null return value
            // instead of an exception.
            LOGGER.log(Level.INFO, "Exception while getting headerlist for logtype "+logTypeName, e);
        }
        return headerList;
    }
}
