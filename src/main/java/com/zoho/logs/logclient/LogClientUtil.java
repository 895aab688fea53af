/*
 * Static helpers shared by the log agent: they validate a configured header format against a log
 * type's default fields, load agent properties from logging.properties with an optional overlay,
 * resolve and cache version strings, and copy build details and custom fields into outgoing log
 * maps. Lazily resolved values live in static fields that are filled on the first successful read
 * and reused afterwards. fetchZacServiceInfo must run before zacLocation, zacServiceName and
 * zacComponentList hold anything, since nothing else here fills them.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.config.ConfigException;
import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.string.StringSplitter;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.MapUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.ConfigurationPropertiesReader;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.agent.AgentManager;
import com.zoho.logs.manager.agent.BuildVersion;
import com.zoho.logs.shaded.com.google.common.base.CharMatcher;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This static utility class contains all the non instrumentation related util methods
 * */
public class LogClientUtil {
    /**
     * Fallback returned by getAgentMilestone when neither the build label resource nor the
     * manifest yields a milestone.
     */
    private static final String DEFAULT_CURRENT_MILESTONE = "LOGS_FW_LOGAGENT_9.2.3";

    /**
     * Always throws, so the class cannot be instantiated, even by reflectively calling this
     * constructor.
     */
    private LogClientUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    private static final Logger LOGGER = Logger.getLogger(LogClientUtil.class.getName());

    /**
     * Class whose manifest getAgentMilestone consults through
     * CommonUtil.getMilestoneVersionWithProd.
     */
    private static final String LOG_AGENT_CLASSNAME = "com.zoho.logs.logclient.v2.LogAPI";

    public static final String ACCESSLOG_PARAMS_MAP = "ACCESSLOG_PARAMS_MAP";

    public static final String SECURITY_LOG_REQUEST_WRAPPER = "com.adventnet.iam.security.SecurityLogRequestWrapper";
    public static final String SECURITY_LOG_RESPONSE_WRAPPER = "com.adventnet.iam.security.SecurityLogResponseWrapper";

    public static final String ACCESSLOG_EXCLUDED_PARAMS = "ACCESSLOG_EXCLUDED_PARAMS";

    public static final String EXCLUDED_URL = "EXCLUDED_URL";

    public static final String ACCESSLOG_STREAM_CONTENT = "ACCESSLOG_STREAM_CONTENT";

    public static final String ZSEC_LOG_RESPONSE_COOKIES = "ZSEC_LOG_RESPONSE_COOKIES";

    public static final String ZLOGS_VERSION = "ZLOGS_VERSION";

    public static final String METHOD_ATTRIBUTE_NAME = "method";

    public static final String PATH_ATTRIBUTE_NAME = "path";

    public static final String OPERATION_PARAM_ATTRIBUTE_NAME = "operation-param";

    public static final String OPERATION_VALUE_ATTRIBUTE_NAME = "operation-value";

    /**
     * Rejects uppercase letters, digits and any punctuation other than underscore, so a header
     * such as "Time level" fails before field names are checked.
     */
    private static final CharMatcher VALID_HEADER_MATCHER = CharMatcher.whitespace().or(CharMatcher.javaLowerCase())
            .or(CharMatcher.is('_')); // Allowed characters in a log field.

    /**
     * Lazily filled caches where null means not yet resolved, so a read that leaves the value null
     * is retried on the next call.
     */
    private static String agentMilestone = null;

    private static String kafkaVersion = null;

    private static String jdkVersion = null;

    /**
     * Path segment that marks a conf dir as a web container deployment in isRootContext.
     */
    private static final String TOMCAT_CONTEXT = "/tomcat/";

    public static final String ROOT_WAR = "ROOT";

    private static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";

    /**
     * Prepended to each defined agent config key before the overlay is read, so a key k is looked
     * up as AGENT_CONFIG_PREFIX + k.
     */
    private static final String AGENT_CONFIG_PREFIX = "com.zoho.logs.config.";

    public static final String BLOG_ZOHOLOGSERVER_TXT = "/blog/zohologserver.txt";

    public static final String KAFKA_VERSION_PROPERTIES = "/kafka/kafka-version.properties";

    private static final String JAVA_VERSION_PROPERTY = "java.version";

    public static boolean isPrivateIP(String ipaddress) {
        try {
            if (ipaddress == null) {
                return false;
            }

            InetAddress inetAddress = InetAddress.getByName(ipaddress);
            return inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress()
                    || inetAddress.isLoopbackAddress();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while finding private ip @ LogClientUtil", ex);
        }
        return false;
    }

    /**
     * Loads the named class reflectively and creates it through its no-argument constructor. A
     * class that is not an ExtendedMessageFormat fails with ClassCastException, and a missing
     * class or constructor propagates as an exception.
     */
    public static ExtendedMessageFormat getLogRecordFormatter(String formatterName) throws Exception {
        Class classObj = Class.forName(formatterName);
        return (ExtendedMessageFormat) classObj.newInstance();
    }

    /**
     * Same reflective creation as getLogRecordFormatter, applied to DefaultCustomLogManipulator
     * subclasses.
     */
    public static DefaultCustomLogManipulator getLogRecordManipulator(String manipulatorName) throws Exception {
        Class classObj = Class.forName(manipulatorName);
        return (DefaultCustomLogManipulator) classObj.newInstance();
    }

    /**
     * Returns the user's format unchanged when every space-separated field in it is a known field
     * of the log type. Otherwise it falls back to the type's default fields, joined by single
     * spaces and lower-cased.
     */
    public static String getHeaders(String userFormat, String logType) {
        List<String> defaultFields = LogTypes.getHeaderList(logType);
        if (isValidHeader(logType, userFormat, defaultFields)) {
            return userFormat;
        }
        LOGGER.log(Level.FINE, "Header format Configured for {0} log type is not valid, Initializing Default header..", logType);
        return String.join(" ", defaultFields).toLowerCase();
    }

    /**
     * Checks three things in order: emptiness, the allowed character set, then whether each field
     * is in the default list. The first failure is logged and ends the check.
     */
    private static boolean isValidHeader(String logtype, String header, List<String> defaultFieldsInLowerCaseList) {
        if (StringUtil.isEmptyOrNull(header)) {
            LOGGER.log(Level.FINE, "{0} Header is empty.", logtype);
            return false;
        }
        if (!VALID_HEADER_MATCHER.matchesAllOf(header)) {
            // Log and stop processing if any non allowed character is found.
            LOGGER.log(Level.WARNING, "{0} Header contains special character not allowed - {1}", new Object[]{logtype, header});
            return false;
        }
        Iterable<String> headerList = StringSplitter.SPACE_SPLITTER.split(header);
        for (String userHeader : headerList) {
            // Lower-casing affects only this comparison; getHeaders still returns the user's
            // header as written.
            if (!defaultFieldsInLowerCaseList.contains(userHeader.toLowerCase())) {
                LOGGER.log(Level.WARNING, "{0} Header contains unknown field name - {1}", new Object[]{logtype, userHeader});
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the path segment that follows "webapps/" in the agent's lib path, so
     * "/srv/app/webapps/ROOT/WEB-INF/lib" yields "ROOT". Returns null when the lib path contains
     * no "webapps/".
     */
    public static String getWarName() {
        String termBeforeWar = "webapps/";
        String libPath = AgentManager.getLibPath();
        int termBeforeWarIndex = libPath.indexOf(termBeforeWar);
        if (termBeforeWarIndex == -1) {
            return null;
        }
        int startIndex = termBeforeWarIndex + termBeforeWar.length();
        int endIndex = libPath.indexOf('/', startIndex);
        String warName = libPath.substring(startIndex, endIndex);
        LOGGER.log(Level.FINER, "Found war name {0}.", warName);
        return warName;
    }

    /**
     * Any failure, such as the instrumentation classes being absent, is logged and ignored, so the
     * agent keeps running without the MI request consumer.
     */
    public static void setMIConsumer() {
        try {
            MIRequestIDConsumer.setMIConsumer();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while setting MI request consumer", e);
            LOGGER.log(Level.WARNING, "com.zoho.instrument.InstrumentManager is not found in the server library, not harmful");
        }
    }

    /**
     * This method checks whether the instrumented server is running in ROOT Context or not
     *
     * @return boolean (true if server is in ROOT Context, which is the case for all non tomcat nodes)
     */
    public static boolean isRootContext() {
        // A path containing "/tomcat/" counts as root only if it also contains "ROOT" somewhere;
        // every other path counts as root.
        String confDirPath = AgentManager.getConfDirPath();
        if (confDirPath.indexOf(TOMCAT_CONTEXT) != -1) {
            return confDirPath.contains(ROOT_WAR);
        }
        return true;
    }

    /**
     * Format logs using user specified pattern
     */
    public static String format(String pattern, Object[] params) {
        // With null or empty params the pattern is returned verbatim and MessageFormat quoting is
        // never applied, so "it''s {0}" keeps both quotes and the placeholder.
        if (params != null && params.length > 0) {
            return MessageFormat.format(pattern, params);
        }
        return pattern;
    }

    /**
     * Copies each custom field into msgJson through its put method; a null or empty map leaves
     * msgJson untouched.
     */
    public static void setCustomFields(JSONObject msgJson, Map<String, Object> customFields) {
        if(MapUtil.isNotEmpty(customFields)) {
            customFields.forEach(msgJson::put);
        }
    }

    /**
     *
     * @param customFields From the caller
     * @param oldCustomFields - For maintaining backwards compatibility of log method
     */
    public static void setCustomFields(ZLMap msgJson, ZLMap customFields, Map<String, Object> oldCustomFields) {
        // New-style fields are added before the legacy map, which is first wrapped in a ZLMap. Any
        // exception is logged through LoggerUtil.logPerMinute instead of being thrown, so a bad
        // field does not abort the caller's log call.
        try {
            if (customFields != null && !customFields.isEmpty()) {
                msgJson.addAll(customFields);
            }
            if (oldCustomFields != null && !oldCustomFields.isEmpty()) {
                msgJson.addAll(new ZLMap(oldCustomFields));
            }
        } catch (Exception e) {
            LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Unable to log customeFields", e, LogClientUtil.class.getName());
        }
    }

    /**
     * Reads logging.properties first. When the configuration properties source is available, its
     * values are overlaid, and a key present in both takes the overlay value because putAll
     * replaces existing entries.
     */
    public static Map<String, String> getLogAgentProperties() throws Exception {
        Map<String, String> baseProperties = loadFromLoggingProperties();
        if (ConfigurationPropertiesReader.isAvailable()) {
            mergeFromConfigurationProperties(baseProperties);
            LOGGER.log(Level.INFO, "Agent properties loaded from logging.properties with Configuration.properties overlay");
        } else {
            LOGGER.log(Level.INFO, "Agent properties loaded from logging.properties");
        }
        return baseProperties;
    }

    private static void mergeFromConfigurationProperties(Map<String, String> baseProperties) throws Exception {
        // Only keys defined by the agent config are requested from the overlay, each with
        // AGENT_CONFIG_PREFIX added.
        Set<String> definedKeys = AgentConfig.getConfigs().configKeys().keySet();
        List<String> fullKeys = new ArrayList<>();
        for (String key : definedKeys) {
            fullKeys.add(AGENT_CONFIG_PREFIX + key);
        }
        Map<String, String> overlayProperties = ConfigurationPropertiesReader.readAgentProperties(fullKeys);
        baseProperties.putAll(overlayProperties);
    }

    private static Map<String, String> loadFromLoggingProperties() throws Exception {
        // Prefers a logging.properties resource from the thread's context class loader. Only when
        // that is absent does it read the file named by the java.util.logging.config.file system
        // property, and it throws ConfigException when that property is unset.
        InputStream loggingPropertiesStream = loadJuliLoggingProperties();
        if (loggingPropertiesStream == null) {
            String loggingConfFilePath = System.getProperty(JVM_LOGGING_CONF_PATH);
            if (loggingConfFilePath == null) {
                throw new ConfigException(JVM_LOGGING_CONF_PATH, "Mandatory file (logging.properties) to use logagent is not defined. Please configure logging.properties in WEB-INF/classes dir (if SAS build) or in JVM args. For more details, please refer https://docs.example/manual/logagent/article/logging-properties");
            }
            // If the property names a file that does not exist, the caller receives a
            // FileNotFoundException.
            loggingPropertiesStream = new FileInputStream(loggingConfFilePath);
        }
        return IOUtil.getLoadedPropertiesMap(loggingPropertiesStream);
    }

    private static InputStream loadJuliLoggingProperties() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader.getResourceAsStream("logging.properties");
    }

    /**
     * Resolution order: the BuildLabel property of the build label resource, then the manifest
     * milestone of LOG_AGENT_CLASSNAME, then DEFAULT_CURRENT_MILESTONE.
     */
    public static String getAgentMilestone() {
        if (agentMilestone == null) {
            try {
                InputStream is = Util.getResourceAsStream(BLOG_ZOHOLOGSERVER_TXT);
                if (is == null) {
                    String agentVersionFromMetaInf = CommonUtil.getMilestoneVersionWithProd(LOG_AGENT_CLASSNAME);
                    if (StringUtil.isEmptyOrNull(agentVersionFromMetaInf)) {
                        agentMilestone = DEFAULT_CURRENT_MILESTONE;
                    } else {
                        LOGGER.log(Level.INFO, "LogAgent Milestone Version from MANIFEST.MF is {0}", agentVersionFromMetaInf);
                        agentMilestone = agentVersionFromMetaInf;
                    }
                } else {
                    Properties prop = new Properties();
                    prop.load(is);
                    // A resource without BuildLabel leaves the cache null, so the next call
                    // repeats the whole lookup.
                    agentMilestone = prop.getProperty("BuildLabel");
                }
                // is is null here whenever the manifest branch ran.
                IOUtil.close(is);
            } catch (IOException ignore) {
            }
        }
        return agentMilestone;
    }

    /**
     * Reads the version property of KAFKA_VERSION_PROPERTIES once and caches it. "DEV" is cached
     * when the resource is missing, while an IOException or an absent property leaves the cache
     * null so the next call retries.
     */
    public static String getKafkaVersion() {
        if (kafkaVersion == null) {
            try {
                InputStream is = Util.getResourceAsStream(LogClientUtil.KAFKA_VERSION_PROPERTIES);
                if (is == null) {
                    kafkaVersion = "DEV";
                } else {
                    Properties prop = new Properties();
                    prop.load(is);
                    kafkaVersion = prop.getProperty("version");
                }
                IOUtil.close(is);
            } catch (IOException ignore) {
            }
        }
        return kafkaVersion;
    }

    public static void populateBuildDetails(ZLMap log) {
        populateBuildDetails(log, false);
    }

    public static void populateBuildDetailsWithStage(ZLMap log) {
        populateBuildDetails(log, true);
    }

    /**
     * Copies the build label, name and milestone from AgentConfigManager's BuildVersion, plus
     * build_stage when requested. An exception is logged, and the map keeps only the keys put
     * before it.
     */
    private static void populateBuildDetails(ZLMap log, boolean isBuildStageNeeded) {
        try {
            BuildVersion buildVersion = AgentConfigManager.getBuildVersion();
            log.put("build_label", buildVersion.getBuildLabel());
            log.put("build_name", buildVersion.getBuildName());
            log.put("milestone", buildVersion.getMilestoneName());
            if (isBuildStageNeeded)
                log.put("build_stage", buildVersion.getBuildStage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while populating build details", e);
        }
    }

    /**
     * Caches the java.version system property on the first call. If reading it throws, the cache
     * becomes an empty string and is never re-read.
     */
    public static String getJdkVersion() {
        try {
            if (jdkVersion == null) {
                jdkVersion = System.getProperty(JAVA_VERSION_PROPERTY);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting JDK version ", e);
            jdkVersion = "";
        }
        return jdkVersion;
    }

    /**
     * Fixed JSON file read by fetchZacServiceInfo; the ZCP_* constants below are keys within it.
     */
    private static final String ZSERVICE_INFO_FILE_PATH = "/usr/local/zoho/zcp/zservice.info";

    private static final String ZCP_SERVICE_NAME = "zcp.zservice.name";

    private static final String ZCP_COMPONENT_LIST = "zcp.component.list";

    private static final String ZCP_DC_NAME = "zcp.de.name";

    private static final String ZCP_CIG_NAME = "zcp.cig.name";

    private static final String ZCP_COMPONENT_NAME = "zcp.component.name";

    private static final String ZCP_COMPONENT_ACCOUNT = "zcp.component.account";

    private static final String ZCP_COMPONENT_BASEDIR = "zcp.component.basedir";

    /**
     * Set from ZCP_DC_NAME by fetchZacServiceInfo; stays null until that call reaches its last
     * steps.
     */
    public static String zacLocation = null;

    /**
     * Set from ZCP_SERVICE_NAME in the same call, right after zacLocation.
     */
    public static String zacServiceName = null;

    /**
     * fetchZacServiceInfo appends one map per component belonging to this host's account; nothing
     * in this class clears the list.
     */
    public static ZLList<ZLMap> zacComponentList = new ZLList<>(ZLMap.class);

    public static final String WEB_REQUEST_TYPE = "WebRequest";
    public static final String TESCHEDULER_TYPE = "TaskEngine";

    private static final List<ClassLoader> CLASS_LOADERS = ImmutableList.of(
            AgentConfigManager.class.getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            ClassLoader.getSystemClassLoader());

    /**
     * Parses the service info file and keeps each component whose account equals
     * CommonUtil.getHostAccount(), storing it as a map with group_name, name, account and basedir.
     * It then records the location and service name. A missing file returns at once; any other
     * failure is swallowed, so components appended before the failure remain while later fields
     * stay unset.
     */
    public static void fetchZacServiceInfo() {
        try {
            File zServiceInfoFile = new File(ZSERVICE_INFO_FILE_PATH);
            if (!zServiceInfoFile.exists()) {
                return;
            }
            JSONObject zacInfo = JacksonLibrary.INSTANCE.deserializeAsJSONObject(null, zServiceInfoFile);
            String hostAccount = CommonUtil.getHostAccount();
            JSONArray componentArr = zacInfo.getJSONArray(ZCP_COMPONENT_LIST);
            for (int i = 0; i < componentArr.length(); i++) {
                JSONObject componentInfo = componentArr.getJSONObject(i);
                String account = componentInfo.optString(ZCP_COMPONENT_ACCOUNT);
                if (hostAccount.equals(account)) {
                    ZLMap componentMap = new ZLMap();
                    // optString with a null default stores null for an absent key instead of
                    // failing the whole component.
                    componentMap.put("group_name", componentInfo.optString(ZCP_CIG_NAME, null));
                    componentMap.put("name", componentInfo.optString(ZCP_COMPONENT_NAME, null));
                    componentMap.put("account", componentInfo.optString(ZCP_COMPONENT_ACCOUNT, null));
                    componentMap.put("basedir", componentInfo.optString(ZCP_COMPONENT_BASEDIR, null));
                    zacComponentList.add(componentMap);
                }
            }
            zacLocation = zacInfo.getString(ZCP_DC_NAME);
            zacServiceName = zacInfo.getString(ZCP_SERVICE_NAME);
        } catch (Exception ex) {
        }
    }
}
