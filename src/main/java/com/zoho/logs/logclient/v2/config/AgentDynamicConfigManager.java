/*
 * Keeps the agent's dynamic configuration current and tells registered listeners when it changes.
 * The static initializer runs only when the log agent is enabled. It reads the cached
 * config-2.json from disk into the volatile agentDynamicConfig and schedules refreshFromServer.
 * Each refresh sends an HTTP GET to the log server and compares the CRC32C of the reply with the
 * last applied body. Only a changed reply rewrites the file, logs the keys that differ, swaps the
 * config and runs each ConfigNotifier. Static fields carry the hash, the parsed JSON and one-shot
 * logging flags across refreshes; a failed fetch with no config ever loaded raises an
 * invalid-configuration flag once.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.util.SecureUtils;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.shaded.com.google.common.io.Files;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class AgentDynamicConfigManager {
    /**
     * When SLF4J finds no binding it falls back to a factory of this class, so a match on this
     * name means nothing is bound.
     */
    private static final String SLF4J_NOPLOGGER_FACTORY_CLASS_NAME = "org.slf4j.helpers.NOPLoggerFactory";

    /**
     * Names of the query parameters sent with each configuration request.
     */
    public static class Params {
        private static final String WAR_NAME = "warName";
        private static final String KAFKA_VERSION = "kafkaVersion";
        private static final String MILESTONE = "milestone";
        private static final String IP = "ip";
        private static final String ACCOUNT = "account";
        private static final String IS_EXTERNAL = "isExternal";
        private static final String IS_UNSHADED = "isUnshaded";
        private static final String SERVICE = "service";
        private static final String APPNAME = "appname";
        private static final String JDK_VERSION = "jdkVersion";
    }

    private static final Logger LOGGER = Logger.getLogger(AgentDynamicConfigManager.class.getName());
    private static final int VERSION = 2;
    private static final int INITIAL_CONFIG_DELAY_TIME_IN_MIN = 2;
    private static final int CONFIG_REFRESH_TIME_IN_MIN = 20;
    private static final String CONFIG_DIR = "zlogs";
    private static final String CONFIG_FILE_NAME = "config-" + VERSION + ".json";
    /**
     * Computed once at class load from the agent logs directory; the cached config file lives
     * directly inside it.
     */
    public static final String FULL_CONFIG_DIR = AgentConfigManager.getLogsDir() + "/" + CONFIG_DIR + "/";
    /**
     * As text this is password=\" with an escaped quote, which is how a quoted password shows up
     * inside a JSON string value once the value is serialized.
     */
    private static final String PASSWORD_STRING = "password=\\\"";
    /**
     * Volatile so that callers on other threads see the reference a refresh assigns. Readers such
     * as getRetentionDays copy it to a local variable once and use that copy.
     */
    static volatile AgentDynamicConfig agentDynamicConfig;
    /**
     * Hex CRC32C of the last applied configuration body. It stays empty after init until the first
     * server refresh fills it from the file.
     */
    private static String crc32cAgentConfigHash;
    /**
     * The same configuration as a JSONObject. It is used to print settings and to diff keys
     * against the next server reply.
     */
    private static JSONObject currentConfig = null;
    private static boolean printAgentConfig = true;
    private static boolean isInitialRefresh = true;
    public static Set<String> newlogTypeList = ConcurrentHashMap.newKeySet();
    private static boolean invalidConfiguration = false;

    private static boolean isJDKVersionUpdated = false;

    /**
     * A ConcurrentLinkedQueue has weakly consistent iterators, so processConfigChange can remove
     * notifiers while iterating without a ConcurrentModificationException.
     */
    private static ConcurrentLinkedQueue<ConfigNotifier> listOfInstancesToBeNotified = new ConcurrentLinkedQueue<>();

    static {
        // Any failure is only logged, so loading this class never throws and the agent carries on
        // without a cached config.
        try {
            if (AgentConfigManager.isLogAgentEnabled()) {
                init();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while init", e);
        }
    }

    /**
     * Synchronized and returns early once a config is present, so repeated calls do nothing. The
     * finally block schedules the refresh even when reading the file throws. If the cached file
     * belongs to the configured project and service, the first server fetch waits 20 minutes;
     * otherwise, including when there is no file, it runs after 2 minutes, and then every 20
     * minutes in both cases.
     */
    private static synchronized void init() throws IOException {
        if (AgentDynamicConfigManager.agentDynamicConfig != null) {
            return;
        }
        try {
            AgentDynamicConfig dynamicConfig = loadConfigFromFile();
            if (dynamicConfig != null) {
                AgentDynamicConfigManager.agentDynamicConfig = dynamicConfig;
                processConfigChange();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (agentDynamicConfig != null && agentDynamicConfig.orgName.equals(AgentConfigManager.AGENT_CONFIG.getString("project.name")) && //NO I18N
                    agentDynamicConfig.serviceName.equals(AgentConfigManager.AGENT_CONFIG.getString("service.name"))) { //NO I18N
                AgentScheduleManager.scheduleWithFixedDelay(AgentDynamicConfigManager::refreshFromServer, CONFIG_REFRESH_TIME_IN_MIN, CONFIG_REFRESH_TIME_IN_MIN, TimeUnit.MINUTES);
            } else {
                AgentScheduleManager.scheduleWithFixedDelay(AgentDynamicConfigManager::refreshFromServer, INITIAL_CONFIG_DELAY_TIME_IN_MIN, CONFIG_REFRESH_TIME_IN_MIN, TimeUnit.MINUTES);
            }
        }

    }

    /**
     * Runs on each scheduled tick. Every exception is caught here, so a failed fetch keeps the
     * previous config in memory and the next tick tries again. Known connection exceptions are
     * logged at INFO and others at SEVERE.
     */
    static void refreshFromServer() {
        try {
            logAgentConfigIfNeeded();
            logLoggingFrameworkDetails();
            LOGGER.log(Level.INFO, "Config loading from Server");
            if (loadConfigFromServer()) {
                processConfigChange();
            }
        } catch (Exception e) {
            if (AgentConnectionManager.isKnownException(e)) {
                LOGGER.log(Level.INFO, "Unable to retrieve configuration from logserver due to {0}. Old config will be used (if available) to forward logs until the new configuration is retrieved from server in the next try.", e.toString());    //No i18N
            } else {
                LOGGER.log(Level.SEVERE, "Exception while refreshing config from server", e);   //No i18N
            }
            initInvalidConfigNotifierIfNeeded(e);
        }
    }

    /**
     * Runs only on the first refresh because isInitialRefresh is cleared at the end, so the
     * framework report is logged once per process.
     */
    private static void logLoggingFrameworkDetails() {
        if (isInitialRefresh) {
            try {
                // Requesting a logger makes SLF4J initialize if it has not yet done so, before the
                // factory class is read on the next line.
                LoggerFactory.getLogger("Dummy logger");
                String className = LoggerFactory.getILoggerFactory().getClass().getName();
                if (className.equals(SLF4J_NOPLOGGER_FACTORY_CLASS_NAME)) {
                    LOGGER.log(Level.SEVERE, "No SLF4j Bindings were found");    //No i18N
                }
                LOGGER.log(Level.INFO, "Slf4j implementation  {0}", className); //No i18N
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception in finding Slf4j Binding", e);
            }
            StringBuilder logFwDetails = new StringBuilder("Logging Framework Details:\n");    //No i18N
            for (LoggingFrameWork lfw : LoggingFrameWork.values()) {
                boolean initialized = lfw.isInitialized();
                String propertiesPath = lfw.getPropertiesPath();
                // MisConfig is true only when a framework reports itself initialized but has no
                // properties path.
                logFwDetails.append(lfw.name() + "->Initialised:" + initialized + "; Path:" + propertiesPath + "; MisConfig:" + (initialized && (propertiesPath == null)) + "\n");     //No I18N
            }
            // The supplier defers building the string until the logger accepts INFO.
            LOGGER.log(Level.INFO, logFwDetails::toString);
            isInitialRefresh = false;
        }
    }

    /**
     * Prints once per process, using the configuration read from the file during init when there
     * was one.
     */
    private static void logAgentConfigIfNeeded() {
        if (printAgentConfig) {
            if (currentConfig != null && currentConfig.length() > 0) {
                loggingConfigurationFromFile(currentConfig);
            } else {

                LOGGER.log(Level.INFO, "Configuration from config-{0}.json file was not available.", VERSION);
            }
            printAgentConfig = false;
        }
    }

    /**
     * Returns null when the cache file does not exist. The file is parsed twice: once into the
     * typed object that is returned, and once into a JSONObject stored in currentConfig for
     * printing and later diffs.
     */
    private static AgentDynamicConfig loadConfigFromFile() throws IOException {
        File configFile = new File(FULL_CONFIG_DIR, CONFIG_FILE_NAME);
        if (!configFile.exists()) {
            return null;
        }
        AgentDynamicConfig dynamicConfig = JacksonLibrary.MAPPER.readValue(configFile, AgentDynamicConfig.class);
        JSONObject obj = new JSONObject();
        obj = JacksonLibrary.INSTANCE.deserializeAsJSONObject(obj, configFile);
        AgentDynamicConfigManager.currentConfig = obj;
        LOGGER.log(Level.INFO, "Loading configuration from file at {0}", DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.formattedCurrentEpochMilli());
        return dynamicConfig;
    }

    /**
     * Prints the JDK version even when obj is null. Any failure while printing is caught and
     * logged, so it never stops the refresh that called it.
     */
    private static void loggingConfigurationFromFile(JSONObject obj) {
        LOGGER.log(Level.INFO, "JDK Version {0}", LogClientUtil.getJdkVersion());   //No i18N
        if (obj == null) {
            LOGGER.log(Level.INFO, "Exception in getting valid configuration from server");
            return;
        }
        try {
            LOGGER.log(Level.INFO, "Logging.properties file content {0}", AgentConfigManager.AGENT_CONFIG.originals());
            //Log host Account detail based on configuration
            isHostAccountNameValid();
            //Log the rest of the detail
            LOGGER.log(Level.INFO, "Domain : {0} \n Org Name : {1} \n Service Name : {2} \n Org Id : {3} \n Service Id : {4} ", new Object[]{obj.opt("logserverDomain"), obj.opt("orgName"), obj.opt("serviceName"), obj.opt("orgID"), obj.opt("serviceID")}); //No i18N
            LOGGER.log(Level.INFO, "logTypeNameVsLogTypeInfo : {0,json} ", obj.opt("logTypeNameVsLogTypeInfo")); //No i18N
            LOGGER.log(Level.INFO, "globalTransportOverride :{0} \n globalCompressionOverride : {1} ", new Object[]{obj.opt("globalTransportOverride"), obj.opt("globalCompressionOverride")}); //No i18N
            LOGGER.log(Level.INFO, "queueThresholdPercentage : {0} ", obj.opt("queueThresholdPercentage")); //No i18N
            // The Kafka overrides are masked before logging because they may hold a password.
            LOGGER.log(Level.INFO, "kafkaProducerConfigOverrides : {0,json} ", obj.has("kafkaProducerConfigOverrides") ? morphKafkaProducerSensitiveInfoIfNeeded(obj.getJSONObject("kafkaProducerConfigOverrides").toString()) : null); //No i18N
            LOGGER.log(Level.INFO, "kafkaProducerMaxNumRecordPerBatchCount : {0} ", obj.opt("kafkaProducerMaxNumRecordPerBatchCount")); //No i18N
            LOGGER.log(Level.INFO, "fileUploadRoundRobinIPList : {0,json} ", obj.opt("fileUploadRoundRobinIPList")); //No i18N
            LOGGER.log(Level.INFO, "fileUploadInfo : {0,jsonarr} ", obj.opt("fileUploadInfo")); //No i18N
            LOGGER.log(Level.INFO, "consoleInfo : {0,jsonarr} ", obj.opt("consoleInfo")); //No i18N
            LOGGER.log(Level.INFO, "udpServerInfo : {0,json} ", obj.opt("udpServerInfo")); //No i18N
            LOGGER.log(Level.INFO, "expireTimeInMS : {0} \n localLoggingRequestedTime : {1}  ", new Object[]{obj.opt("expireTimeInMS"), obj.opt("localLoggingRequestedTime")}); //No i18N
            LOGGER.log(Level.INFO, "numberOfFilesToBeUploadedPerSchedule : {0} ", obj.opt("numberOfFilesToBeUploadedPerSchedule")); //No i18N
            LOGGER.log(Level.INFO, "logLevelModification : {0,json} ", obj.opt("logLevelModification")); //No i18N
            LOGGER.log(Level.INFO, "commonLogLevelModification : {0,json} ", obj.opt("commonLogLevelModification")); //No i18N
            LOGGER.log(Level.INFO, "metricsMaxNumberOfKey : {0} \n metricsMaxNumberOfMultiLevelCounter : {1}", new Object[]{obj.opt("metricsMaxNumberOfKey"), obj.opt("metricsMaxNumberOfMultiLevelCounter")});
            LOGGER.log(Level.INFO, "iptoUpload  : {0,json} ", obj.opt("iptoUpload")); //No i18N
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in logging the configurations", e);  //NO I18N
        }
    }

    /**
     * Returns true only when a new configuration was applied. The reply bytes are hashed with
     * CRC32C and hex-encoded. If a config is loaded and the hash matches, nothing is written and
     * no listener runs. If no config is loaded yet, the reply is always applied, even when the
     * hash matches.
     */
    private static boolean loadConfigFromServer() throws Exception {
        byte[] configFromServer = getConfigurationForLogTypes();
        // Compare agentConfigHash with previous hash and bypass config update if not changed.
        String newCRC32CHash = SecureUtils.base16Encode(SecureUtils.crc32c(configFromServer));
        // init loads the file without setting the hash, so without this step the first server
        // reply would always look changed even if it matches the cached file byte for byte.
        if (StringUtil.isEmptyOrNull(crc32cAgentConfigHash) && agentDynamicConfig != null) { //Applicable for first time after agent initialized
            File configFile = new File(FULL_CONFIG_DIR, CONFIG_FILE_NAME);
            if (configFile.exists()) {
                crc32cAgentConfigHash = SecureUtils.crc32c(configFile);
            }
        }
        if (agentDynamicConfig != null && Objects.equals(crc32cAgentConfigHash, newCRC32CHash)) {
            return false;
        }
        File configFile = new File(FULL_CONFIG_DIR, CONFIG_FILE_NAME);
        // The delete result is only logged; Files.write below creates or overwrites the file
        // either way.
        boolean isDeleted = configFile.delete();
        LOGGER.log(Level.INFO, "Old config file deleted : {0}", isDeleted);
        IOUtil.createDirIfNotExists(configFile.getParent());
        Files.write(configFromServer, configFile);
        LOGGER.log(Level.INFO, "Agent configuration changed  at {0}", DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.formattedCurrentEpochMilli());
        JSONObject newConfig = new JSONObject();
        newConfig = JacksonLibrary.INSTANCE.deserializeAsJSONObject(newConfig, configFromServer);
        // On the first load the whole configuration is printed. After that, only the keys whose
        // values differ are printed.
        if (AgentDynamicConfigManager.agentDynamicConfig == null) {
            loggingConfigurationFromFile(newConfig);
        } else {
            Iterator<String> keys = newConfig.keys();
            while (keys.hasNext()) { // No i18N
                String key = keys.next();
                // Values are compared by their toString form, and a missing key counts as an empty
                // string. Only keys present in the new reply are checked, so a removed key is not
                // logged. Example: queueThresholdPercentage going from 70 to 80 logs that key
                // once.
                if (!(currentConfig.has(key) ? currentConfig.get(key) : "").toString().equals(((newConfig.has(key) ? newConfig.get(key) : "").toString()))) { // No i18N
                    LOGGER.log(Level.INFO, "Agent config changed {0} : {1} ", new Object[]{key, key.equals("kafkaProducerConfigOverrides") ? morphKafkaProducerSensitiveInfoIfNeeded(newConfig.getJSONObject("kafkaProducerConfigOverrides").toString()) : newConfig.opt(key)}); // No i18N
                }
            }
        }
        // The hash is stored last. If this parse throws, the old hash stays, so the next refresh
        // sees a difference and applies the same body again.
        AgentDynamicConfigManager.agentDynamicConfig = JacksonLibrary.MAPPER.readValue(configFromServer, AgentDynamicConfig.class);
        AgentDynamicConfigManager.currentConfig = newConfig;
        AgentDynamicConfigManager.crc32cAgentConfigHash = newCRC32CHash;
        return true;
    }

    /**
     * Runs each registered notifier on the caller's thread. A notifier that returns false is
     * dropped from the queue and gets no later changes.
     */
    private static void processConfigChange() {
        for (ConfigNotifier notifer : listOfInstancesToBeNotified) {
            boolean scheduleForNextNotification = notifer.processModification();
            if (!scheduleForNextNotification) {
                listOfInstancesToBeNotified.remove(notifer);
            }
        }
    }

    public static void registerForConfigNotification(ConfigNotifier notifier) {
        listOfInstancesToBeNotified.add(notifier);
    }


    public static void removeFromConfigNotification(ConfigNotifier notifier) {
        listOfInstancesToBeNotified.remove(notifier);
    }

    /**
     * Returns -1 both when no configuration is loaded yet and when the log type has no entry.
     * Otherwise it returns the server value, which defaults to 0.
     */
    public static int getRetentionDays(String logType) {
        AgentDynamicConfig dynamicConfig = agentDynamicConfig;
        if (dynamicConfig == null) {
            return -1;
        }
        AgentDynamicConfig.LogTypeInfo info = dynamicConfig.logTypeNameVsLogTypeInfo.get(logType);
        if (Objects.isNull(info)) {
            return -1;
        }
        return info.retentionDays;
    }

    /**
     * Builds the query from agent settings. warName and isUnshaded are added only when they apply.
     * The jdkVersion parameter is sent only until one request succeeds. A logType parameter is
     * repeated once for each name in newlogTypeList. A failed response is thrown as an IOException
     * that carries the body's "Message" field, or the status code when the body cannot be read
     * that way.
     */
    private static byte[] getConfigurationForLogTypes() throws Exception {
        URIBuilder builder = new URIBuilder();
        builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));   //No I18N
        builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));   //No I18N
        builder.addParameter(Params.IS_EXTERNAL, AgentConfigManager.AGENT_CONFIG.getBoolean("is.external").toString());    //No I18N
        builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());   //No I18N
        builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());  //No I18N
        builder.addParameter(Params.MILESTONE, LogClientUtil.getAgentMilestone());  //No I18N
        builder.addParameter(Params.KAFKA_VERSION, LogClientUtil.getKafkaVersion());    //No I18N
        if(StringUtil.isNotEmptyOrNull(Util.getWarName())) {
            builder.addParameter(Params.WAR_NAME, Util.getWarName());    //No I18N
        }
        if (isUnshadedAgentJar()){
            builder.addParameter(Params.IS_UNSHADED,String.valueOf(true)); //No I18N
        }
        if(!isJDKVersionUpdated && StringUtil.isNotEmptyOrNull(LogClientUtil.getJdkVersion())) {
            builder.addParameter(Params.JDK_VERSION, LogClientUtil.getJdkVersion());    //No I18N
        }
        LOGGER.log(Level.INFO, "Getting configuration for logTypes {0}", String.valueOf(newlogTypeList));
        for (String logtype : newlogTypeList) {
            builder.addParameter("logType", logtype); //No I18N
        }
        AgentConnectionManager.UrlType.NEW_GET_CONFIG.fillDomainAndPath(builder);           //No I18N
        HttpGet httpGet = new HttpGet(builder.toString());
        CustomHttpResponse response = AgentConnectionManager.execute(httpGet);
        if (response.isSuccess()) {
            LOGGER.log(Level.INFO, "Request executed Successfully.");                 // No i18N
            byte[] resArr = ByteUtil.getAsByteArr(response.getResponseBody());
            // Logged only at FINE, and only after any Kafka password in the body is masked.
            LOGGER.log(Level.FINE, "Respone from server : {0}", morphKafkaProducerSensitiveInfoIfNeeded(new String(resArr)));  // No i18N
            // Marks the JDK version as reported, so later requests leave out the jdkVersion
            // parameter.
            isJDKVersionUpdated = true;
            return resArr;
        } else {
            // Critical...Inform this error
            String failureMessage = null;
            try {
                JSONObject failureResponse = response.getResponseBodyAs(JSONObject.class);
                failureMessage = failureResponse.getString("Message");               //NO I18N
            } catch (Exception e) {
                failureMessage = "Error get response " + response.getStatusCode() + " from server";        // NO I18N
            }
            throw new IOException(failureMessage);
        }
    }

    /**
     * The shaded build moves Kafka classes under the shaded prefix, so any other package name for
     * ProducerConfig means the unshaded jar is in use.
     */
    private static boolean isUnshadedAgentJar() {
        return !ProducerConfig.class.getName().startsWith("com.zoho.logs.shaded");
    }

    /**
     * Returns nothing. It only logs at SEVERE when the host account does not fully match the regex
     * configured under dev.account.regex.
     */
    public static void isHostAccountNameValid() {
        Pattern r = Pattern.compile(AgentConfigManager.AGENT_CONFIG.getString("dev.account.regex"));    //No I18N
        if (!r.matcher(CommonUtil.getHostAccount()).matches()) {
            LOGGER.log(Level.SEVERE, "HostName: {0} does not match the pattern {1}. Logs will not be forwarded and will be available in local", new Object[]{CommonUtil.getHostAccount(), AgentConfigManager.AGENT_CONFIG.getString("dev.account.regex")});    //No I18N
        }
    }

    /**
     * Takes the text between the first password=\" marker and the last backslash in the whole
     * string, masks it with StringUtil.morphPassword and replaces every occurrence. Example: a
     * string with password=\"abc\"; in it gives abc as the value to mask. On any exception the
     * input is returned unchanged.
     */
    private static String morphKafkaProducerSensitiveInfoIfNeeded(String str) {
        try {
            if (str.contains(PASSWORD_STRING)) {
                String pass = str.substring(str.indexOf(PASSWORD_STRING) + PASSWORD_STRING.length(), str.lastIndexOf("\\"));    //No I18N
                String morphedPass = StringUtil.morphPassword(pass);
                str = str.replace(pass, morphedPass);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while masking sensitive info", e);    //No I18N
        }
        return str;
    }

    /**
     * Sets the flag at most once, until resetInvalidConfigFlag clears it. It is set only when no
     * configuration has ever loaded, the error is not a known connection exception and the agent
     * is not on a transient app server. When it is set, the existing sources are cleared.
     */
    private static void initInvalidConfigNotifierIfNeeded(Exception e) {
        if (invalidConfiguration || agentDynamicConfig != null || AgentConnectionManager.isKnownException(e) || AgentConfigManager.isTransientAppServer()) {
            //Dont notify when previous call or agentDynamicConfig returned valued or known exceptions
            return;
        }
        invalidConfiguration = true;
        AgentConfigManager.clearExistingSources();
    }

    public static void resetInvalidConfigFlag () {
        invalidConfiguration = false;
    }

    public static boolean isInvalidConfig () {
        return invalidConfiguration;
    }
}
