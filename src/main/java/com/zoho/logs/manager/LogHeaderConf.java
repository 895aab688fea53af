package com.zoho.logs.manager;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.string.StringJoiner;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.common.util.ServerIdentifier;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * LogHeaderConf class process header and extract information
 */
public class LogHeaderConf {

    private String uniqueKey = null;
    private byte[] uniqueKeyAsByte = null;
    private JSONObject headerJson;
    /**
     * Defaults to 0, not null, until a value is set.
     */
    private Long serviceId = 0L;
    private Long logtypeId = 0L;
    private String source;
    private static final Logger LOGGER = Logger.getLogger(LogHeaderConf.class.getName());

    /**
     * Every key here must be present and match its pattern for checkJSONValid to pass.
     */
    private static final Map<String, Pattern> HEADER_REGEXMAP = new HashMap<String, Pattern>() {{
        put("servicename", LogManagerConstants.SERVICE_NAME_REGEX);
        put("logtype", LogTypes.LOGTYPE_NAME_PATTERN);
        put("account", LogManagerConstants.ACCOUNT_REGEX);
       
    }};

    /**
     * initializes header from a copy of the given json
     *
     * @param headerJson header json
     * @throws Exception
     */
    public LogHeaderConf(JSONObject headerJson) throws Exception {
        // Round-trips through a string so the setters never modify the caller's object.
        this.headerJson = new JSONObject(headerJson.toString());
    }

    /**
     * checks whether header is valid by checking header json
     *
     * @param headerJson header json
     * @param ipAddress address of the app server that sent the header
     * @throws LogException
     */
    LogHeaderConf(JSONObject headerJson, String ipAddress) throws LogException {
        // Keeps the caller's object without copying it, so later changes on either side are
        // shared.
        this.headerJson = headerJson;
        if (!checkJSONValid()) {
            LOGGER.log(Level.SEVERE, "Invalid header {0} received from app server {1}", new Object[]{headerJson, ipAddress});
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED, "Invalid header received from app server " + ipAddress);
        }
    }

    /**
     * initializes empty header
     */
    public LogHeaderConf() {
        headerJson = new JSONObject();
    }

    public void setServiceName(String serviceName) {
        headerJson.put("servicename", serviceName);
    }

    public void setLogType(String logType) {
        headerJson.put("logtype", logType);
    }

    public void setAppIpAddress(String appIpAddress) {
        headerJson.put("appip", appIpAddress);
    }

    public void setAccount(String account) {
        headerJson.put("account", account);
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setQueueNeeded(Boolean isQueueNeeded) {
        headerJson.put("isQueueNeeded", isQueueNeeded);
    }

    public void setHeader(String header) {

        // A null header is stored as an empty string.
        if (header == null) {
            header = "";
        }
        // Each legacy name is renamed only when the new name is absent, so a header already using
        // the new name is left unchanged. Example: "\"TIMESTAMP\",URI" becomes
        // "TIME_STAMP,REQUEST_URI" after the renames and the quote removal.
        if (!header.contains("REQUEST_URI")) {
            header = header.replace("URI", "REQUEST_URI");
        }
        if (!header.contains("TIME_STAMP")) {
            header = header.replace("TIMESTAMP", "TIME_STAMP");
        }
        if (!header.contains("PARAMS")) {
            header = header.replace("PARAM", "PARAMS");
        }
        if (!header.contains("REFERER")) {
            header = header.replace("REFERRER", "REFERER");
        }
        if (header.contains("\"")) {
            header = header.replaceAll("\"", "");
        }
        // Trim surrounding whitespace such as \t, \r and \n.
        header = header.trim();
        headerJson.put("header", header);
    }

    public void setOrgId(String orgId) {
        headerJson.put("orgid", orgId);
    }

    /**
     * returns unique key with accrding to orgid and log format
     * @return unique key
     */
    public String getUniqueKey() {

        // Computed once and cached. Setters called later, including a new org id or format, do not
        // change it unless setUniqueKey replaces it. The parts are service, app IP, account and
        // log type, followed by org id and then the format display name when they are non-null.
        if (uniqueKey == null) {
            String orgID = getOrgId();
            FormatAPI.FORMAT logFormat = getLogFormat();
            if (orgID == null && logFormat == null) {
                uniqueKey = StringJoiner.UNDERSCORE_JOINER.join(getServiceName(), getAppIpAddress(), getAccount(), getLogType());
            } else if (orgID != null && logFormat == null) {
                uniqueKey = StringJoiner.UNDERSCORE_JOINER.join(getServiceName(), getAppIpAddress(), getAccount(), getLogType(), orgID);
            } else if (orgID == null && logFormat != null) {
                uniqueKey = StringJoiner.UNDERSCORE_JOINER.join(getServiceName(), getAppIpAddress(), getAccount(), getLogType(), logFormat.getDisplayName());
            } else if (orgID != null && logFormat != null) {
                uniqueKey = StringJoiner.UNDERSCORE_JOINER.join(getServiceName(), getAppIpAddress(), getAccount(), getLogType(), orgID, logFormat.getDisplayName());
            }
        }
        return uniqueKey;
    }

    /**
     * transforms unique key to bytes
     *
     * @return unique key as byte array
     */
    public byte[] getUniqueKeyAsBytes() {

        if (uniqueKeyAsByte == null) {
            // Uses the platform default charset, unlike the UTF-8 used elsewhere in this class. It
            // is cached separately, so a later setUniqueKey is not reflected here.
            uniqueKeyAsByte = getUniqueKey().getBytes();
        }
        return uniqueKeyAsByte;
    }

    /**
     * transforms header to bytes
     *
     * @return header as byte array
     */
    public byte[] getFileHeaderByte() throws Exception {
        // The header is upper-cased before encoding, whatever case was stored.
        return getHeader().toUpperCase().getBytes(StandardCharsets.UTF_8.name());

    }

    /**
     * returns first log record in bytes
     *
     * @return first log record
     */
    public byte[] getFirstLogRecord() throws Exception {
        // Works on a copy so the multi-master changes never touch the stored header.
        JSONObject tempJson = new JSONObject(headerJson.toString());
        if (ServerIdentifier.isMultiMaster()) {
            // getLogType returns "" when absent, so these comparisons cannot throw.
            if (getLogType().equalsIgnoreCase("access") || getLogType().equalsIgnoreCase("application") || getLogType().equalsIgnoreCase("accessdetails")) {
                tempJson.put("messageformat", FormatAPI.FORMAT.JSON.getDisplayName());
            }
            tempJson.remove("isproto");
        }
        String headerJsonString = tempJson.toString();
        byte[] firstByte = headerJsonString.getBytes(StandardCharsets.UTF_8.name());
        LOGGER.log(Level.INFO, "JsonHeader :{0},", getHeaderForLog(firstByte));
        return firstByte;
    }

    /**
     * The first log record as text for a log line, without its authtoken.
     */
    public static String getHeaderForLog(byte[] firstLogRecord) {
        JSONObject logJson = new JSONObject(firstLogRecord);
        logJson.remove("authtoken");
        return logJson.toString();
    }

    @Override
    public String toString() {

        return "LogHeaderConf [orgID=" + getOrgId() + " serviceName="
                + getServiceName() + ", logType=" + getLogType()
                + ", appIpAddress=" + getAppIpAddress() + ", account="
                + getAccount() + ", compressed= " + isCompressed() + ", header="
                + getHeader() + "]";
    }

    /**
     * getter for org id
     * @return org id
     */
    public String getOrgId() {
        // Returns null when absent. getOrgID instead returns "0".
        if (headerJson.has("orgid")) {
            return headerJson.getString("orgid");
        } else {
            return null;
        }
    }

    /**
     * getter for org id
     * @return orgID
     */
    public String getOrgID() {
        if (headerJson.has("orgid")) {
            return headerJson.getString("orgid");
        }
        return "0";
    }

    public Boolean isQueueNeeded() {
        // Defaults to true when absent. A stored value that is not a Boolean fails the cast.
        if (headerJson.has("isQueueNeeded")) {
            return (Boolean) headerJson.get("isQueueNeeded");
        }
        return true;
    }

    /**
     * return servicename
     * @return servicename
     */
    public String getServiceName() {
        // optString returns "" instead of null when the key is absent. The getters below behave
        // the same way.
        return headerJson.optString("servicename");
    }

    /**
     * return logtype
     * @return logtype
     */
    public String getLogType() {
        return headerJson.optString("logtype");
    }

    /**
     * return appip
     * @return appip
     */
    public String getAppIpAddress() {
        return headerJson.optString("appip");
    }

    /**
     * return multiplex version
     * @return multiplex version
     */
    public int getMultiplexVersion() {
        // Returns 0 when absent.
        return headerJson.optInt("mxversion");
    }

    /**
     * return agentAccount
     * @return account
     */
    public String getAccount() {
        return headerJson.optString("account");
    }

    /**
     * return header of the file
     * @return header of the file
     */
    public String getHeader() {
        return headerJson.optString("header");
    }

    /**
     * whether logs received are multiplexed or not
     * @return true if logs are multiplexed
     */
    public boolean isMultiplexed() {
        // Exact, case-sensitive comparison, unlike the ignore-case checks in getFirstLogRecord.
        return getLogType().equals("multiplex");
    }

    /**
     * checks whether all the fields of header is valid by comparing with regex
     * @return true if valid
     */
    boolean checkJSONValid() {
        for (Map.Entry<String, Pattern> entry : HEADER_REGEXMAP.entrySet()) {
            if (!headerJson.has(entry.getKey()) || !isMatches(headerJson.get(entry.getKey()), entry.getValue())) {
                LOGGER.log(Level.SEVERE, "Header {0} does not contain {1} field or is not matching the mattern{2}", new Object[]{headerJson, entry.getKey(), entry.getValue()});
                return false;
            }

        }
        // A header without appip is invalid even when all the regex checks pass.
        boolean validJson = false;
        if (headerJson.has("appip")) {
        	validJson = LogManagerUtil.isHostIp(headerJson.get("appip").toString());
        }
        
        return validJson;
    }

    private static boolean isMatches(Object value, Pattern pattern) {
        // String.matches requires the whole value to match, and it uses only the pattern text, so
        // any flags compiled into the Pattern are dropped.
        return value.toString().matches(pattern.pattern());
    }

    public String getAuthtoken() {
        // Throws when authtoken is absent.
        return headerJson.getString("authtoken");
    }

    public void setAuthtoken(String authtoken) {
        headerJson.put("authtoken", authtoken);
    }

    public boolean isCompressed() {
        if (headerJson.has("iscompressed")) {
            // Defaults to false when absent. A stored value that is not a Boolean fails the cast.
            return (Boolean) headerJson.get("iscompressed");
        }
        return false;
    }

    public void setCompressed(boolean compressed) {
        headerJson.put("iscompressed", compressed);
    }

    public JSONObject getHeaderJson() {
        return headerJson;
    }

    /**
     * setter for log format
     * @param format format of the log messages
     */
    public void setLogFormat(FormatAPI.FORMAT format) {
        // format must not be null.
        headerJson.put("messageformat", format.getDisplayName());
    }

    /**
     * validates message format from the request
     * @return true if message format present in req
     */
    private boolean hasMessageFormat() {
        // Both spellings are accepted. The lowercase key wins when both are present.
        return headerJson.has("messageformat")
                || headerJson.has("messageFormat");
    }

    /**
     * return log format
     * @return log format
     */
    public FormatAPI.FORMAT getLogFormat() {
        if (hasMessageFormat()) {
            if (headerJson.has("messageformat")) {
                return FormatAPI.FORMAT.getFormat(headerJson.getString("messageformat"));

            } else {
                return FormatAPI.FORMAT.getFormat(headerJson.getString("messageFormat"));
            }
        }
        // PLAIN is the default when neither key is present.
        return FormatAPI.FORMAT.PLAIN;
    }

    public Long getServiceId() {
        return serviceId;
    }

    /**
     * sets service id
     * @param serviceId service id
     */
    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public Long getLogtypeId() {
        return logtypeId;
    }

    /**
     * sets log type id
     * @param logtypeId log type id
     */
    public void setLogtypeId(Long logtypeId) {
        this.logtypeId = logtypeId;
    }

    public String getSource() {
        return source;
    }

    /**
     * sets source
     * @param source source of the logs
     */
    public void setSource(String source) {
        this.source = source;
    }
}
