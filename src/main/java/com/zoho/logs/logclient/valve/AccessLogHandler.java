package com.zoho.logs.logclient.valve;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityLogRequestWrapper;
import com.adventnet.iam.security.SecurityLogResponseWrapper;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;
import com.zoho.logs.common.string.StringJoiner;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is responsible to extract the information to be logged.
 * As well it checks and includes additional fields if need be.
 */
public class AccessLogHandler {

    private static final Logger LOGGER = Logger.getLogger(AccessLogHandler.class.getName());
    /**
     * Null until init runs. Every method that prepares a log dereferences it, so init must come
     * before the first handleEndOfLog.
     */
    protected static AccessLogFactory.AccessLogDataProvider accessLogImpl = null;
    private static Map<String, String> filterConf;
    /**
     * Matched by suffix, so any context prefix still matches, for example "/ctx/_app/health".
     */
    private static final List<String> EXCLUDE_URIS = ImmutableList.of("/_app/health", "/login/servercheck.jsp", "/_app/health/a", "/_app/health/b");
    private static final String  TRACE_ID = "trace_id";
    private static final String LB_SSL_VERSION = "lb_ssl_version";
    private static final String WAF_CLIENT_ID = "waf_client_id";
    private static final String URL_RULE_ATTRIBUTE = "urlrule";
    public static final String ACCESS_LOG_ATTRIBUTE = "com.zoho.logs.logclient.accessLog";
    /**
     * These defaults are always excluded, whatever the configuration says. They are lowercased
     * with the configured values before any header name is compared to them.
     */
    protected static final List<String> EXCLUDE_HEADERS = ImmutableList.of("Cookie", "Set-Cookie", "Set-Cookie2", "User-Agent", "Referer", TRACE_ID);
    /**
     * Each of these headers becomes a top-level field rather than an entry in request_headers,
     * unless it is also excluded.
     */
    private static final List<String> HEADERS_TO_LOG_AS_FIELD = ImmutableList.of(LB_SSL_VERSION);
    static final int ZLOGS_VERSION = 2;

    /**
     * Both lists are built once in init and stay null before it.
     */
    private static List<String> excludedHeaders = null;
    private static List<String> requestHeadersToLogAsField = null;

    /**
     * Becomes true only when the valve listener was registered. While false, every access log goes
     * straight to LogAPI.
     */
    private static boolean isAccessLogValveInitialized = false;

    /**
     * Builds the access log at the end of the request and either hands it to the access log valve or logs it directly.
     *
     * @param request the servlet request
     * @param response the servlet response
     */
    public static void handleEndOfLog(HttpServletRequest request, HttpServletResponse response) {
        // The outer catch covers building the log and the inner catch covers handing it off.
        // Neither rethrows, so a logging failure never reaches the request.
        try {
            int status = getStatus(request, response);
            // Only 200 and 300 responses on health URIs are skipped; any other status on those
            // URIs is still logged. getStatus already maps a flagged 200 to 500, so a filter
            // failure on a health check is logged too.
            if ((status == 200 || status == 300) && isSkipLogging(request.getRequestURI())) {
                if (AgentConfigManager.isExcludeUrlMetricsToBeUpdated()) {
                    // If skip logging based on URI, we explicitly need to mark log metrics, since our log actions won't be triggered via LogAPI.
                    long currentTimeInMillis = DateTimeUtil.getCurrentTimeMillis();
                    AgentMetrics.markMeterSuccess("access", currentTimeInMillis);
                    AgentMetrics.markMeterExclude("access", currentTimeInMillis);
                    AgentMetrics.markMeterFailure("access", currentTimeInMillis);
                }
                return;
            }
            // Null when the request has no security wrapper.
            ZLMap accessLog = prepareAccessLog(request, response);
            try {
                if (accessLog != null) {
                    // The valve path needs both the config switch and a registered listener. The
                    // listener fills in bytes_out and its own time_taken before logging. The
                    // direct path logs now, without bytes_out.
                    if (AgentConfigManager.AGENT_CONFIG.getBoolean("access.valve.enable") && isAccessLogValveInitialized) {
                        // Set access log as request attribute and pass it to AccessLogListenerImpl.
                        request.setAttribute(ACCESS_LOG_ATTRIBUTE, accessLog);
                        request.setAttribute(ACCESS_LOG_ATTRIBUTE + ".context", Util.getWarName()); // Context in order to obtain the listener
                    }
                    else {
                        LogAPI.log("access", accessLog);
                    }
                }
                else {
                    LOGGER.log(Level.SEVERE, "Access log not logged.", new RuntimeLogException(LogException.LogErrorCodes.ERROR, "SecurityLogRequest Wrapper not available for this request. Requests that are not passed via Security Filter will not be logged"));
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Error while adding log record in logmanager queue , thus written in local file", e);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while construting LogRecord ", e);
        }
    }

    /**
     * Resets the thread state and marks the start of the request.
     *
     * @param request the servlet request
     */
    public static void handleStartOfLog(HttpServletRequest request) {
        try {
            // Thread-bound state is cleared first, so values left on this thread by an earlier
            // request are not carried into this one.
            LogClientThreadLocal.clear(true);
            // Reset before the steps below. If any of them throws, no request is bound and
            // setActionRuleDetails records null.
            IAMLogUtil.THREAD_LOCAL.set(null);
            LogClientThreadLocal.setWebRequest();
            // Read by prepareAccessLog for _zl_timestamp and time_taken.
            LogClientThreadLocal.setStartTime(DateTimeUtil.getCurrentTimeMillis());
            LOGGER.log(Level.FINE, "Before Request ID Set");
            LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();
            LOGGER.log(Level.FINE, "After Request ID Set");
            setLogMileStoneVersion(request);
            IAMLogUtil.THREAD_LOCAL.set(request);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in AccessLogFilter - AccessLogHandler-->handleStartOfLog",e);
        }
    }

    /**
     * filterConf must be assigned before populateExcludeAndSecretValues, which reads it. A null
     * map fails there with a NullPointerException.
     */
    public static void init(Map<String, String> accessConf) throws Exception {
        LOGGER.log(Level.FINER, "Access Configuration is {0}", accessConf);
        filterConf = accessConf;
        accessLogImpl = AccessLogFactory.getAccessLogDataProvider();
        LogClientUtil.setMIConsumer();
        populateExcludeAndSecretValues();
        registerAccessLogListener();
    }

    /**
     * The first match flips the health-check flag once and logs it at INFO; later matches only
     * return true.
     */
    public static boolean isSkipLogging(String requestURI) {
        for (String excludeURI : EXCLUDE_URIS) {
            if (requestURI.endsWith(excludeURI)) {
                if (!AgentConfigManager.getFirstHealthCheckRequestStatus()) {
                    AgentConfigManager.setFirstHealthCheckRequestStatus(true);
                    LOGGER.log(Level.INFO, "First Health check request received - {0}", requestURI);
                }
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param request the request
     * @param response for Set-cookie header
     * @param accessLog {@link ZLMap} to be sent to the LogCollector node
     */
    private static void addResponseCookieInfo(HttpServletRequest request, HttpServletResponse response, ZLMap accessLog) {
        ZLList<ZLMap> cookieContent = accessLogImpl.getSetCookieContentForLoggingZLList(request, response);
        // Null or empty cookie content adds no set_cookie field.
        if (cookieContent != null && !cookieContent.isEmpty()) {
            accessLog.put("set_cookie", cookieContent);
        }
    }

    /**
     * This method to get the status from the response.Also handles the case if the status is 200 but there's an exception while processed in zsec filter,
     * in which case we'll set the status as 500.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @return the status code
     */
    private static int getStatus(HttpServletRequest request, HttpServletResponse response){
        // Only a Boolean true attribute changes the result, and only a 200 becomes 500. Any other
        // status, such as 404, is returned unchanged.
        Object attribute = request.getAttribute("ZLOGS_EXCEPTION_IN_FILTER");
        if (attribute instanceof Boolean && ((Boolean) attribute) && response.getStatus()== HttpServletResponse.SC_OK) {
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        return response.getStatus();
    }

    /**
     *
     * @param accessLog the model to check if custom fields exist
     * @param request the request
     */
    private static void handleCustomFields(ZLMap accessLog, HttpServletRequest request){
        Object customFields = request.getAttribute("_custom_fields");
        // A ZLMap is tested before a plain Map and passed in the ZLMap slot; any other Map goes in
        // the third argument. Thread-local "access" fields are applied after the attribute fields.
        if (customFields instanceof ZLMap) {
            LogClientUtil.setCustomFields(accessLog, (ZLMap) customFields, null);
        }
        else if (customFields instanceof Map) {
            LogClientUtil.setCustomFields(accessLog, null, (Map) customFields);
        }
        LogClientUtil.setCustomFields(accessLog, LogClientThreadLocal.getCustomFieldsZLMap("access"), null);
    }

    private static void handleWafFields(ZLMap accessLog, HttpServletRequest request){
        // Only non-null attributes are added. A non-String value throws ClassCastException, which
        // the caller catches and rate-limits.
        if (request.getAttribute(WAF_CLIENT_ID) != null) {
            accessLog.put(WAF_CLIENT_ID, (String) request.getAttribute(WAF_CLIENT_ID));
        }
        if (request.getAttribute(TRACE_ID) != null) {
            accessLog.put(TRACE_ID, (String) request.getAttribute(TRACE_ID));
        }
    }

    private static void handleHeadersAsField(SecurityLogRequestWrapper requestWrapper, ZLMap accessLog){
        // This list was already filtered against the excluded headers in
        // populateExcludeAndSecretValues. Missing or empty values add no field.
        for (String headerName : AccessLogHandler.requestHeadersToLogAsField) {
            String headerValue = accessLogImpl.getHeader(requestWrapper, headerName);
            if (StringUtil.isNotEmptyOrNull(headerValue)) {
                accessLog.put(headerName, headerValue);
            }
        }
    }

    /**
     * To mark the default fields if exceptions occurs while obtaining the optional fields,
     * so that it helps to investigate the issue while creating the bug.
     *
     * @param accessLog The map to be sent to the LogCollector node
     */
    private static void markException(ZLMap accessLog){
        // A flag only: the log is still sent with whatever fields were filled.
        accessLog.put("_zl_exception", true);
    }

    private static void populateExcludeAndSecretValues(){
        // Lists.transform returns a lazy view, so copyOf freezes the lowercased values once.
        AccessLogHandler.excludedHeaders = ImmutableList.copyOf(prepareExcludeOrSecretValues("excludeHeaders", EXCLUDE_HEADERS, true));
        com.zoho.logs.shaded.com.google.common.base.Splitter commaSplitter = com.zoho.logs.shaded.com.google.common.base.Splitter.on(',').omitEmptyStrings();
        // Comma split with empty entries dropped, but not trimmed. For example, "X-Id,,Cookie"
        // yields [X-Id, Cookie]. After lb_ssl_version is added, Cookie is removed because "cookie"
        // is excluded, leaving [X-Id, lb_ssl_version].
        List<String> tempList = com.zoho.logs.shaded.com.google.common.collect.Lists.newArrayList(commaSplitter.split(filterConf.getOrDefault("headersAsField" ,"")));
        tempList.addAll(HEADERS_TO_LOG_AS_FIELD);
        // Names are compared in lower case, so an excluded header can never be logged as a field,
        // whatever its case.
        tempList.removeIf(header -> {
            String lowerCase = header.toLowerCase();
            return excludedHeaders.contains(lowerCase);
        });
        AccessLogHandler.requestHeadersToLogAsField = ImmutableList.copyOf(tempList);
        LOGGER.log(Level.INFO, "Populated values {0} : {1} ", new Object[]{AccessLogHandler.excludedHeaders, AccessLogHandler.requestHeadersToLogAsField});
    }

    private static ZLMap prepareAccessLog(HttpServletRequest request,HttpServletResponse response) {
        // Without the wrapper pair no log is built. The caller reports that and logs nothing.
        Tuple<SecurityLogRequestWrapper, SecurityLogResponseWrapper> requestAndResponseWrapper = AccessLogHandler.accessLogImpl.getRequestAndResponseWrapper(request);
        if (requestAndResponseWrapper == null) {
            return null;
        }
        long endMillis = DateTimeUtil.getCurrentTimeMillis();
        long startMillis = LogClientThreadLocal.getStartTime();
        // Measured from the start time set in handleStartOfLog; for example, start 1000 and end
        // 1250 give 250. The valve listener overwrites this and both timestamps when it logs.
        long timeTaken = endMillis - startMillis;
        ZLMap accessLog = new ZLMap();
        // Both timestamps hold the request start, not the time the log was built.
        accessLog.put("_zl_timestamp", startMillis);
        accessLog.put("_zl_received_time", startMillis);
        accessLog.put("time_taken", timeTaken);
        accessLog.put("thread_id", Thread.currentThread().getId());
        accessLog.put("rewrite_id", LogClientThreadLocal.getReWriteID());
        accessLog.put("req_id", LogClientThreadLocal.getRequestID());
        //Obtaining the IAM IDs.
        accessLog.put("zaid", IAMLogUtil.getZAID());
        accessLog.put("zoid", IAMLogUtil.getZOID());
        accessLog.put("zuid", IAMLogUtil.getZUID());
        accessLog.put("ticket_digest", IAMLogUtil.getTicketDigest());
        accessLog.put("forwarded_user_agent", IAMLogUtil.getForwardedUserAgent());
        accessLog.put("oauth_zid", IAMLogUtil.getOAuthZID());
        IAMLogUtil.populateAdditionalIAMFields(accessLog);
        Tuple<String, String> remoteAddress = AccessLogUtil.getRemoteAddressInfo(request);
        //Obtaining the IP of the client from the LB header if present, with the LB's own IP kept as lb_ip
        accessLog.put("remote_ip", remoteAddress.t1());
        accessLog.put("lb_ip", remoteAddress.t2());
        Tuple<Integer, Integer> remotePort = AccessLogUtil.getRemotePortInfo(request);
        //Obtaining values from request
        //If remoteIP is obtained from LB, then remotePort will have LB's remote_port, and hence hold it in separate attribute as lb_port.
        accessLog.put("remote_port", remotePort.t1());
        accessLog.put("lb_port", remotePort.t2());
        accessLog.put("internal_ip", IAMLogUtil.getInternalIP(request));
        //Getting session if present.
        HttpSession session = request.getSession(false);
        if (session != null) {
            accessLog.put("session_id", session.getId());
        }
        accessLog.put("protocol", request.getProtocol());
        accessLog.put("server_name", request.getServerName());
        accessLog.put("server_port", request.getServerPort());
        String method = AccessLogUtil.getMethod(request);
        //The method from security config is logged only when it differs from the request method
        accessLog.put("method", AccessLogUtil.getMethod(request));
        String configuredMethod = AccessLogHandler.accessLogImpl.getSecurityConfigMethod(request);
        if (method.equals(configuredMethod) == false) {
            accessLog.put("security_method", AccessLogHandler.accessLogImpl.getSecurityConfigMethod(request));
        }
        accessLog.put("request_uri", request.getRequestURI());
        int contentLength = request.getContentLength();
        // -1 means the length is unknown, so bytes_in is left out.
        if (contentLength != -1) {
            accessLog.put("bytes_in", Integer.valueOf(contentLength));
        }
        accessLog.put("context_path", request.getContextPath());
        accessLog.put("path", AccessLogHandler.accessLogImpl.getPath(request));
        accessLog.put("operation_param", AccessLogHandler.accessLogImpl.getOperationParam(request)); // operation-url param
        accessLog.put("operation_value", AccessLogHandler.accessLogImpl.getOperationValue(request));
        //The status is obtained from the response, or 500 if an exception occurred in the filter
        accessLog.put("status", getStatus(request,response));
        accessLog.put("referer", request.getHeader("Referer"));
        accessLog.put("user_agent", request.getHeader("User-Agent"));
        /*LogClientThreadLocal keeps track of the number of application logs made in a request
        * This is set so that and conditioning based on the log count can be done if need be.*/
        accessLog.put("app_log_count", LogClientThreadLocal.getApplicationLogCount());
        /*
         * LogClientThreadLocal keeps track of the messages is throttled before.
         * This is appended to message field.
         */
        if (LogClientThreadLocal.isMessageThrottledInThread()) {
            com.zoho.logs.logclient.v2.json.Util.appendTagToMessage(accessLog, "throttled_in_thread");
        }
        // Setting build details
        LogClientUtil.populateBuildDetailsWithStage(accessLog);

        handleCustomFields(accessLog, request);

        // Params, headers-as-field and stream content each get their own try block; a failure in
        // one sets _zl_exception and the rest are still filled. Cookie and WAF failures leave no
        // mark and are logged at most once per 86400000 ms, that is 24 hours.
        try {
            //Setting the parameters as fields
            Map<String, String[]> params = AccessLogHandler.accessLogImpl.getParams(requestAndResponseWrapper.t1());
            AccessLogFactory.setParamsField(params,request,accessLog);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while processing params", ex);
            markException(accessLog);
        }

        // Not wrapped locally. A failure here or in response headers drops the whole log through
        // the outer catch in handleEndOfLog.
        ZLList requestHeaders = AccessLogHandler.accessLogImpl.getRequestHeaders(requestAndResponseWrapper.t1(), request, AccessLogHandler.excludedHeaders);
        //Setting the request headers if its of size greater than 0
        if (requestHeaders.size() > 0) {
            accessLog.put("request_headers", requestHeaders);
        }

        ZLList responseHeaders = AccessLogHandler.accessLogImpl.getResponseHeaders(requestAndResponseWrapper.t2(), response, AccessLogHandler.excludedHeaders);
        //Setting the response headers if its of size greater than 0
        if (responseHeaders.size() > 0) {
            accessLog.put("response_headers", responseHeaders);
        }
        try {
            addResponseCookieInfo(request, response, accessLog);
        } catch (Exception ex) {
            LoggerUtil.logPerXMillis(LOGGER, Level.SEVERE, "Exception while adding response cookie info", ex, "access", 86400000L);
        }

        try{
            handleWafFields(accessLog, request);
        }
        catch (Exception ex) {
            LoggerUtil.logPerXMillis(LOGGER, Level.SEVERE, "Exception while adding WAF Fields", ex, "access", 86400000L);
        }

        try {
            handleHeadersAsField(requestAndResponseWrapper.t1(), accessLog);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while processing headers as fields", ex);
            markException(accessLog);
        }
        try
        {
            setStreamContent(request, accessLog);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while Obtaining steam content", e);
            markException(accessLog);
        }
        String encoding = request.getCharacterEncoding();
        // equals is case-sensitive against "UTF-8", so only that exact spelling is recorded.
        if(StringUtil.isNotEmptyOrNull(encoding) && encoding.equals(StandardCharsets.UTF_8.name())){
            accessLog.put("encoding", encoding);
        }
        return accessLog;
    }


    private static List<String> prepareExcludeOrSecretValues(String key, Collection<String> additionalValues, boolean toLower) {
        // A missing key yields only additionalValues. With toLower the result is a lazy view, so
        // callers copy it.
        com.zoho.logs.shaded.com.google.common.base.Splitter commaSplitter = com.zoho.logs.shaded.com.google.common.base.Splitter.on(',').omitEmptyStrings();
        List<String> tempList = com.zoho.logs.shaded.com.google.common.collect.Lists.newArrayList(commaSplitter.split(filterConf.getOrDefault(key, "")));
        tempList.addAll(additionalValues);
        if (toLower) {
            return com.zoho.logs.shaded.com.google.common.collect.Lists.transform(tempList, String::toLowerCase);
        } else {
            return tempList;
        }
    }

    private static void setLogMileStoneVersion(HttpServletRequest request){
        request.setAttribute("ZLOGS_VERSION", ZLOGS_VERSION);
    }

    private static void setStreamContent(HttpServletRequest request, ZLMap accessLog)// No I18N
	{
        Object streamContent = AccessLogHandler.accessLogImpl.getStreamContent(request);
        if(streamContent != null){
            accessLog.put("stream_content", String.valueOf(streamContent));
        }
    }

    /**
     * Reflection is used to prevent accesslogvalve from loading, when @initAccessLogValve == false.
     */
    private static void registerAccessLogListener(){
        try {
            Class accessLogValve = ReflectionUtil.getClassWithoutInit("com.zoho.logs.valve.AccessLogValve");
            Field field = ReflectionUtil.getField(accessLogValve, "initAccessLogValve");
            if(field.getBoolean(null)){
                Class accessLogListener = ReflectionUtil.getClassWithoutInit("com.zoho.logs.valve.AccessLogListener");
                // Registered under the war name, the same key that handleEndOfLog stores as the
                // ".context" attribute.
                ReflectionUtil.invokeStaticMethod(accessLogValve, "addListener", new Class[]{String.class, accessLogListener}, Util.getWarName(), AccessLogListenerImpl.getInstance());
                isAccessLogValveInitialized = true;
            }
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "Exception while registering Access log listener", ex);
        }
        catch (Error error){
            LOGGER.log(Level.INFO, "Error while registering Access log listener", error);
        }
    }

    /**
     * Sets the URL rule details of the current request in the format @method:@context_path:@path,
     * followed by the operation param and value when both are present.
     */
    public static void setActionRuleDetails(){
        HttpServletRequest request = IAMLogUtil.THREAD_LOCAL.get();
        if(request != null && request.getAttribute(URL_RULE_ATTRIBUTE) != null){
            ActionRule actionRule = (ActionRule) request.getAttribute(URL_RULE_ATTRIBUTE);
            String contextPath = StringUtil.isEmptyOrNull(request.getContextPath()) ?"": request.getContextPath();
            String path = StringUtil.isEmptyOrNull(actionRule.getPath()) ? "" : actionRule.getPath();
            String operationParam = actionRule.getOperationParam();
            String operationValue = actionRule.getOperationValue();
            String actionRuleDetails = StringJoiner.COLON_JOINER.join(AccessLogUtil.getMethod(request),contextPath,path);
            if(StringUtil.isNotEmptyOrNull(operationParam) && StringUtil.isNotEmptyOrNull(operationValue)){
                actionRuleDetails = StringJoiner.COLON_JOINER.join(actionRuleDetails,operationParam,operationValue);
            }
            LogClientThreadLocal.setActionRuleDetails(actionRuleDetails);
        }
        else {
            // Cleared so that details from an earlier request on this thread are not reused.
            LogClientThreadLocal.setActionRuleDetails(null);
        }
    }
}
