/*
 * Keeps the agent's service configuration as static JSON state, loaded from a state file at
 * startup by loadFromFile and replaced through updateConfiguration, which persists it and pushes
 * it into CommonMMOrServerConf to reload Kafka topic partitions and the producer. Multi-master
 * servers keep org-keyed configuration and answer agents' requests through getMyConfigurations,
 * while agents read their own service entry for the console URL, org ID, file upload and Kafka
 * flags. The console URL also drives loadUploadServerIPList, whose result is handed out
 * round-robin by getUploadServerIPWithPort. PII field maps are built lazily per service and log
 * type, and every updateConfiguration call empties them.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.kafka.CommonConf;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.common.util.http.AgentConnectionUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceConfigurations {

    private static final Logger LOGGER = Logger.getLogger(ServiceConfigurations.class.getName());

    /**
     * Both state file paths are relative, so they resolve against the process working directory.
     */
    private static final String STATE_FILE_PATH = "../logs/statefile/configurations.json";
    private static final String MM_STATE_FILE_PATH = "../../statefile/statefile.json";
    private static final String GET_UPLOADSERVER_IP_URL = "/api/getuploadservers/";

    public static final String UPLOADFILE_URL_INTERNAL_AUTH = "/uploadFileAgentInternal.zl";
    public static final String UPLOADFILE_URL_SERVICE_AUTH = "/uploadFileAgentByISC.zl";
    public static final String UPLOADFILE_URL_USER_AUTH= "/uploadFileAgentByAuthtoken.zl";

    public static final String MMHOST_KEY = "MultiMaster_HOST";
    public static final String MMPORT_KEY = "MultiMaster_PORT";
    public static final String GC_ENABLED_KEY = "GC_ENABLED";
    public static final String SYSLOGSERVER_HOST = "SYSLOGSERVER_HOST";
    public static final String SYSLOGSERVER_PORT = "SYSLOGSERVER_PORT";
    public static final String LOGSCONSOLE_URL = "LOGSCONSOLE_URL";
    public static final String ORG_ID = "ORG_ID";
    public static final String VERSION = "VERSION";
    public static final String FILE_UPLOAD_ENABLED = "FILE_UPLOAD_ENABLED";
    public static final String DEFAULT_HOST = "zlogserver1";
    public static final String DEFAULT_SUFFIX = "-ro";
    public static final String SERVER_IP_KEY = "SERVER_IP";
    public static final String SERVER_PORT_KEY = "SERVER_PORT";
    public static final String THROTTLING_ENABLED = "THROTTLING_ENABLED";
    public static final String THROTTLING_FILEUPLOAD_ENABLED = "THROTTLING_FILEUPLOAD_ENABLED";
    public static final String THROTTLING_ENABLED_FOR_IP = "THROTTLING_ENABLED_FOR_IP";
    public static final String THROTTLING_THRESHOLD = "THROTTLING_THRESHOLD";
    public static final String THRESHOLD_MULTIPLIER = "THRESHOLD_MULTIPLIER";
    public static final String THROTTLING_INFO = "THROTTLING_INFO";
    public static final String KAFKA_ENABLED = "KAFKA_ENABLED";
    /**
     * Only agents reporting this version get commonConf and logTypes added to their configuration
     * reply.
     */
    public static final int VERSION_VAL = 2;
    public static final int DEFAULT_PORT = 10000;
    
    /**
     * Service name to log type to nested PII field JSON; filled by setPIIFields and emptied by
     * clearPIIFields after each configuration update.
     */
    private static Map<String,Map<String,JSONObject>> serviceVSlogTypeVSPIIfields = new ConcurrentHashMap<>();

    private static String myOrgID = null;
    private static String logConsoleUrl = null;
    private static List<Long> orgIdsToBeLoaded = new ArrayList<>();
    /**
     * Stays null until loadUploadServerIPList succeeds; getUploadServerIPWithPort returns an empty
     * map in the meantime.
     */
    private static RoundRobinList<Map<String, Object>> uploadServerIPListWithPort = null;
    private static JSONObject consoleUrlJson = null;
    /**
     * Plain flags with no logic here; rotation starts out marked as completed.
     */
    private static boolean messageForwardingTypeRotationNeeded = false;
    private static boolean isRotationCompleted = true;

    /**
     * Replaced as a whole by loadFromFile and updateConfiguration; on multi-master it is keyed by
     * org ID with agentConf and serviceLogType children, on an agent by service name.
     */
    public static JSONObject configurationsJson = new JSONObject();

    /**
     * Normalises the org ID, then copies the agentConf entry of each requested service that
     * exists; for example, if only "a" of ["a","b"] is configured, the result holds just "a". If
     * no service matches or the org is unknown, the cached console URL reply is returned instead.
     */
    public static String getMyConfigurations(String[] serviceNames, String orgID, String defaultOrgID, String consoleUrl, int agentVersion) {

        JSONObject returnJson = new JSONObject();
        orgID=CommonMMOrServerConf.confObj.getValidatedOrg(orgID);
        JSONObject subJson = null;
        for (String serviceName : serviceNames) {
            if (configurationsJson.has(orgID) && configurationsJson.getJSONObject(orgID).getJSONObject("agentConf").has(serviceName)) {
                if (subJson == null) {
                    subJson = new JSONObject();
                }
                subJson.put(serviceName, configurationsJson.getJSONObject(orgID).getJSONObject("agentConf").getJSONObject(serviceName));
            }
        }

        if (subJson != null) {
            if (agentVersion == VERSION_VAL) {
                subJson.put("commonConf", CommonConf.getCommonConf());
                subJson.put("logTypes", configurationsJson.getJSONObject(orgID).getJSONObject("serviceLogType").get("logTypes"));
            }
            returnJson.put("result", subJson);
        } else {
            returnJson.put("result", getConsoleUrlJson(defaultOrgID, consoleUrl));
        }
        return returnJson.toString();
    }

    /**
     * Built on the first call and cached, so arguments passed to later calls are ignored.
     */
    private static JSONObject getConsoleUrlJson(String orgId, String consoleUrl) {
        if (consoleUrlJson == null) {
            consoleUrlJson = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(LOGSCONSOLE_URL, consoleUrl);
            jsonObject.put(ORG_ID, orgId);
            jsonObject.put("commonConf", CommonConf.getCommonConf());
            consoleUrlJson.put("result", jsonObject);
        }
        return consoleUrlJson;
    }

    /**
     * A missing file is logged and leaves the current configuration, initially an empty JSON
     * object, in place; any other failure is logged and swallowed too.
     */
    public static void loadFromFile() {
        try {
            if (ServerIdentifier.isMultiMaster()) {
                String fileContent = IOUtil.readFileAsStr(MM_STATE_FILE_PATH);
                LOGGER.log(Level.FINE, "Configuration loaded from File {0}", fileContent);
                JSONObject confFromFile=new JSONObject(fileContent);
                CommonMMOrServerConf.confObj.loadConf(confFromFile);
                // Assigned only after loadConf returns, so a parse or load failure keeps the
                // earlier configuration.
                configurationsJson=confFromFile;
            } else {
                configurationsJson = IOUtil.readFileAsJson(STATE_FILE_PATH);
                // On an agent the file contents go through updateConfiguration, which writes them
                // back and also derives the console URL and org ID.
                updateConfiguration(configurationsJson);
            }
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.INFO, "State file not available");
        } catch (Throwable e) {
            LOGGER.log(Level.INFO, "Exception while loading state file", e);
        }
    }

    /**
     * Synchronized so that concurrent updates do not interleave file writes and Kafka reloads. The
     * static field is set before persisting, so readers see the new configuration even if a later
     * step throws. A null argument skips everything except clearing the PII maps.
     */
    public static synchronized void updateConfiguration(JSONObject configurationsJson) throws Exception {
        if (configurationsJson != null) {
            ServiceConfigurations.configurationsJson = configurationsJson;
            if (ServerIdentifier.isMultiMaster()) {
                writeToFile(MM_STATE_FILE_PATH, configurationsJson);
                CommonMMOrServerConf.confObj.loadConf(configurationsJson);
                // Topic partitions are reloaded after the new configuration is loaded and before
                // the producer is reloaded.
                CommonMMOrServerConf.confObj.reloadTopicPartitions();
                CommonMMOrServerConf.confObj.reloadProducer();
            } else {
                writeToFile(STATE_FILE_PATH, configurationsJson);
                setConsoleUrl(configurationsJson);
                setOrgID(configurationsJson);
                CommonMMOrServerConf.confObj.loadKafkaAgentConf(configurationsJson);
                CommonMMOrServerConf.confObj.reloadTopicPartitions();
                CommonMMOrServerConf.confObj.reloadProducer();
            }
        }
        // Cleared so the next setPIIFields call rebuilds entries from the new configuration.
        clearPIIFields();
    }

    protected static void writeToFile(String filePath, JSONObject json) throws Exception {
        File file = new File(filePath);
        // The parent directory is created first so the first write on a fresh install succeeds.
        IOUtil.createDir(file.getParentFile().getAbsolutePath());
        IOUtil.writeFile(file, json.toString());
    }

    /**
     * Prefers the entry under this agent's service name and falls back to the first key the JSON
     * iterates. If both lookups fail, the first error is logged and the previous URL is kept.
     */
    public static void setConsoleUrl(JSONObject configurationJson) {
        try {
            String key = AgentManager.getServiceName();
            logConsoleUrl = configurationJson.getJSONObject(key).getString(LOGSCONSOLE_URL);
        }
        catch (Exception e){
            try {
                String key = (String) configurationJson.keys().next();
                logConsoleUrl = configurationJson.getJSONObject(key).getString(LOGSCONSOLE_URL);
            }
            catch (Exception t){
                LOGGER.log(Level.INFO,"Exception while updating console url due to {0}",e.getMessage());
            }
        }
    }

    /**
     * Same lookup order as setConsoleUrl; when both lookups fail the previous org ID is kept.
     */
    public static void setOrgID(JSONObject configurationJson) {
        try {
            String key = AgentManager.getServiceName();
            String tempOrgID = configurationJson.getJSONObject(key).getString(ORG_ID);
            if (myOrgID == null || !myOrgID.equals(tempOrgID)) {
                myOrgID= tempOrgID;
            }
        }
        catch (Exception e){
            try {
                String key = (String) configurationJson.keys().next();
                myOrgID = configurationJson.getJSONObject(key).getString(ORG_ID);
            }
            catch (Exception t){
                LOGGER.log(Level.INFO,"Exception while updating orgID url due to {0}",e.getMessage());
            }
        }
    }

    public static void setConsoleUrl(String url) {
        logConsoleUrl = url;
    }

    /**
     * For external agents with no URL configured, the SSL host is stored as the URL, so it stays
     * until a setConsoleUrl call replaces it.
     */
    public static String getConsoleUrl() {
        if (logConsoleUrl == null && AgentConf.isExternal()) {
            logConsoleUrl = AgentConf.getSslHost();
        }
        return logConsoleUrl;
    }

    public static String getConsoleUrlWithHttpsProtoCol() {
        String url = getConsoleUrl();
        if (url == null) {
            return null;
        }
        String[] protocolAndDomain = url.split("://");
        return "https://" + protocolAndDomain[protocolAndDomain.length - 1];
    }
    
    public static void setOrgIdsToBeLoaded(List<Long> orgIDS) {
        orgIdsToBeLoaded = orgIDS;
    }

    public static List<Long> getOrgIdsToBeLoaded() { return orgIdsToBeLoaded ; }
    
    public static String getMyOrgID() {
        return myOrgID;
    }
    
    public static void setMyOrgID(String orgID) {
        myOrgID=orgID;
    }

    /**
     * Defaults to enabled when the service entry or the flag is missing or unreadable.
     */
    public static boolean isFileUploadEnabled() {
        try {
            String key = AgentManager.getServiceName();
            if (!configurationsJson.getJSONObject(key).has(FILE_UPLOAD_ENABLED)) {
                return true;
            }
            return configurationsJson.getJSONObject(key).getBoolean(FILE_UPLOAD_ENABLED);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Each call advances the rotation; exceptions, including the list not being loaded yet,
     * produce an empty map.
     */
    public static Map<String, Object> getUploadServerIPWithPort() {
        try {
            return uploadServerIPListWithPort.getNext();
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private static void setUploadServerIPListWithPort(RoundRobinList uploadServerIPListWithPort) {
        ServiceConfigurations.uploadServerIPListWithPort = uploadServerIPListWithPort;
    }

    /**
     * Needs the console URL; if it is not known yet, the call returns and the next scheduled call
     * retries. A failed request, a missing "result" array or an exception leaves the existing list
     * untouched, while success replaces the whole list.
     */
    public static void loadUploadServerIPList() {
        String consoleUrl = getConsoleUrl();
        JSONArray resultArray = null;
        if(consoleUrl == null) {
            LOGGER.log(Level.WARNING, "Console url is not yet loaded, will retry in next schedule");
            return;
        }
        try {
            resultArray = (JSONArray) getConfigurationsFromUrl(consoleUrl + GET_UPLOADSERVER_IP_URL, true);
            if(resultArray == null){
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting configurations from URL", e);
        }
        LOGGER.log(Level.INFO, "The result json for {0} is {1}", new Object[]{GET_UPLOADSERVER_IP_URL, resultArray});
        if (resultArray == null) {
            LOGGER.log(Level.INFO, "result key is not found from server response");
            return;
        }
        setUploadServerIPListWithPort((new RoundRobinList(resultArray.toList())));
    }

    /**
     * Takes the signing flag from AgentConf.
     */
    public static Object getConfigurationsFromUrl(String url, boolean isJsonArray) throws Exception {
        return getConfigurationsFromUrl(url, AgentConf.isISCSignatureneeded(), isJsonArray);
    }

    /**
     * iscSignature: whether the request is signed (ISC); the two-argument form takes it from AgentConf.
     */
    public static Object getConfigurationsFromUrl(String url, boolean iscSignature, boolean isJsonArray) throws Exception {
        if (!url.startsWith("http")) {
            url = "http://".concat(url);
        }
        HttpResponse response = AgentConnectionUtil.execute(new HttpGet(url), iscSignature);
        // On success the body is parsed as a JSON object and its "result" value is extracted; any
        // other status logs the body and returns null.
        if (ConnectionUtil.isSuccess(response)) {
            return getJson(isJsonArray, ConnectionUtil.getResponseAs(response, JSONObject.class));
        } else {
            LOGGER.log(Level.WARNING, "request failed response code and responseMessage:{0}", ConnectionUtil.getResponseAs(response, String.class));
            // Consuming the entity releases the connection back to the HTTP client.
            EntityUtils.consumeQuietly(response.getEntity());
        }
        return null;
    }

    /**
     * The opt lookups return null when "result" is missing or has a different JSON type.
     */
    public static Object getJson(boolean isJsonArray, JSONObject sourceJson) {
        if (isJsonArray) {
            return sourceJson.optJSONArray("result");
        } else {
            return sourceJson.optJSONObject("result");
        }
    }

    public static JSONObject getServiceConfiguration() {
        return configurationsJson;
    }
    
    public static Map<String, Map<String, JSONObject>> getPIIFields() {
        return serviceVSlogTypeVSPIIfields;
    }
    
    /**
     * Looks up configuration[serviceName][logTypeName] first and falls back to the log type's
     * fields from AgentConf when that is absent or empty. Only a non-empty result is stored, so an
     * empty one leaves any earlier entry for the log type as it was.
     */
    public static void setPIIFields(String serviceName, String logTypeName) throws Exception {
        
        JSONObject response = getServiceConfiguration();
        JSONObject sensitivefields = null;
        
        if (response.length() != 0 && response.has(serviceName)) {
            response = response.getJSONObject(serviceName);
            if (response.has(logTypeName)) {
                sensitivefields = (JSONObject)response.get(logTypeName);
            }
        }
        
        if(sensitivefields == null || (sensitivefields != null && sensitivefields.length() == 0)){
           sensitivefields = populatePIIFieldsFromConf(logTypeName);
        }
        if(sensitivefields != null && sensitivefields.length() !=0) {
            Map<String,JSONObject> logTypeVsPiifields = serviceVSlogTypeVSPIIfields.computeIfAbsent(serviceName, k -> new ConcurrentHashMap<String,JSONObject>());
            // This adds or replaces only this log type's entry in the service's map.
            logTypeVsPiifields.put(logTypeName, sensitivefields);
        }
    }

    public static void clearPIIFields() {
        serviceVSlogTypeVSPIIfields.clear();
    }

    // Turns comma separated dotted field paths (a.b.c) into nested JSON objects with true leaves
    public static JSONObject populatePIIFieldsFromConf(String logTypeName) {

        JSONObject sensitiveFieldsJson = new JSONObject();
        // The configured value is a comma separated list of field paths, for example "a.b.c,x".
        String sensitiveFieldsAsString = AgentConf.LoggingConf.getPIIFieldsForLogType(logTypeName);
        String[] sensitiveFieldList = sensitiveFieldsAsString.split(",");
        for (String sensitiveField : sensitiveFieldList) {

            String[] sensitiveHeader = sensitiveField.split("\\.");
            JSONObject nestedfieldJson = null;
            JSONObject tempJson = new JSONObject();
            // Builds the nested object from the innermost segment outward. For "a.b.c", the pass
            // j=2 gives {c:true} and j=1 gives {b:{c:true}}, which is then stored under "a". For a
            // single segment such as "x" the loop does not run.
            for (int j = sensitiveHeader.length - 1; j > 0; j--) {
                nestedfieldJson = new JSONObject();
                if (j == sensitiveHeader.length - 1) {
                    nestedfieldJson.put(sensitiveHeader[j], true);
                } else {
                    nestedfieldJson.put(sensitiveHeader[j], tempJson);
                }
                tempJson = nestedfieldJson;
            }
            // Empty leading segments, such as those produced by ",," or a trailing comma, add
            // nothing.
            if(sensitiveHeader[0].isEmpty()){
                continue;
            }
            // A later path with the same first segment replaces the earlier one: "a.b,a.c" yields
            // {a:{c:true}}.
            if(sensitiveHeader.length == 1){
                sensitiveFieldsJson.put(sensitiveHeader[0], true);
            }else{
                sensitiveFieldsJson.put(sensitiveHeader[0], nestedfieldJson);
            }

        }
        return sensitiveFieldsJson;
    }

    /**
     * Returns a query string fragment, or an empty string when commonConf has no dcName.
     */
    public static String getDCInfo() {
        try {
            return "&dcName=" + CommonConf.getCommonConf().getJSONObject("commonConf").getString("dcName");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "kafka" only when the Kafka producer is needed and the service's KAFKA_ENABLED flag
     * is present and true; otherwise it returns null.
     */
    public static String getMessageForwardingType(String serviceName) {
        if (CommonMMOrServerConf.confObj.isKafkaProducerStartNeeded()
                && configurationsJson.has(serviceName)
                && configurationsJson.getJSONObject(serviceName).has(KAFKA_ENABLED)
                && configurationsJson.getJSONObject(serviceName).getBoolean(KAFKA_ENABLED)) {
            return "kafka";
        }
        return null;
    }

    public static void setMessageForwardingTypeRotationNeeded(boolean isMessageForwardingTypeRotationNeeded){
        messageForwardingTypeRotationNeeded = isMessageForwardingTypeRotationNeeded;
    }

    public static boolean isMessageForwardingTypeRotationNeeded(){
        return messageForwardingTypeRotationNeeded;
    }

    public static void setRoatationCompleted(boolean isRotationCompleted){
        ServiceConfigurations.isRotationCompleted = isRotationCompleted;
    }

    public static boolean isRotationCompleted(){
        return isRotationCompleted;
    }
}
