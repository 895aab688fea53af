/*
 * Gathers what the access log records about a request from the attributes and wrappers the
 * security filter leaves behind, through one shared stateless provider. A caller starts with
 * getRequestAndResponseWrapper; a null result means the filter did not wrap the request, and the
 * methods that take a wrapper then have none to read from. setParamsField turns a parameter map
 * into the log's "params" list, leaving out the names the filter excluded.
 */
package com.zoho.logs.logclient.valve;

import com.adventnet.iam.security.SecurityLogRequestWrapper;
import com.adventnet.iam.security.SecurityLogResponseWrapper;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the access log takes from the security filter. The filter, told by the ZLOGS_VERSION
 * attribute, leaves its logging wrappers, the request's rule (method, path, operation), the
 * parameters it lets be logged and the stream content as request attributes.
 */
public class AccessLogFactory {

    /**
     * Holds no state, so this single instance is shared by every caller.
     */
    private static final AccessLogDataProvider PROVIDER = new SecurityFilterDataProvider();

    private AccessLogFactory() {
    }

    public static AccessLogDataProvider getAccessLogDataProvider() {
        return PROVIDER;
    }

    /**
     * Puts the parameters, less those the security filter marks as excluded, as "params": one
     * {name, value} entry each, several values joined by commas.
     */
    public static void setParamsField(Map<String, String[]> params, HttpServletRequest request, ZLMap accessLog) {
        // Null or empty input returns early, leaving accessLog without a "params" key.
        if (params == null || params.isEmpty()) {
            return;
        }
        Object excluded = request.getAttribute(LogClientUtil.ACCESSLOG_EXCLUDED_PARAMS);
        // A missing attribute, or one that is not a Collection, excludes nothing. Names must match
        // exactly, case included, since contains is applied to them directly.
        Collection<?> excludedParams = excluded instanceof Collection ? (Collection<?>) excluded : Collections.emptyList();
        ZLList<ZLMap> paramList = new ZLList<>(ZLMap.class);
        params.forEach((name, values) -> {
            if (!excludedParams.contains(name)) {
                // Values are joined with commas, so a parameter "tag" sent as "a" and "b" logs the
                // value "a,b".
                paramList.add(new ZLMap().put("name", name).put("value", String.join(",", values)));
            }
        });
        // When every name was excluded, no key is added rather than an empty list.
        if (paramList.size() > 0) {
            accessLog.put("params", paramList);
        }
    }

    public interface AccessLogDataProvider {

        /**
         * Null when the request did not pass the security filter.
         */
        Tuple<SecurityLogRequestWrapper, SecurityLogResponseWrapper> getRequestAndResponseWrapper(HttpServletRequest request);

        ZLList<ZLMap> getSetCookieContentForLoggingZLList(HttpServletRequest request, HttpServletResponse response);

        String getHeader(SecurityLogRequestWrapper requestWrapper, String name);

        String getSecurityConfigMethod(HttpServletRequest request);

        String getPath(HttpServletRequest request);

        String getOperationParam(HttpServletRequest request);

        String getOperationValue(HttpServletRequest request);

        Map<String, String[]> getParams(SecurityLogRequestWrapper requestWrapper);

        ZLList<ZLMap> getRequestHeaders(SecurityLogRequestWrapper requestWrapper, HttpServletRequest request, List<String> excludedHeaders);

        ZLList<ZLMap> getResponseHeaders(SecurityLogResponseWrapper responseWrapper, HttpServletResponse response, List<String> excludedHeaders);

        Object getStreamContent(HttpServletRequest request);
    }

    private static class SecurityFilterDataProvider implements AccessLogDataProvider {

        @Override
        public Tuple<SecurityLogRequestWrapper, SecurityLogResponseWrapper> getRequestAndResponseWrapper(HttpServletRequest request) {
            Object requestWrapper = request.getAttribute(LogClientUtil.SECURITY_LOG_REQUEST_WRAPPER);
            if (!(requestWrapper instanceof SecurityLogRequestWrapper)) {
                return null;
            }
            // Only the request wrapper is type-checked. The response attribute is cast as it
            // stands, so the pair may hold a null response wrapper.
            return new Tuple<>((SecurityLogRequestWrapper) requestWrapper, (SecurityLogResponseWrapper) request.getAttribute(LogClientUtil.SECURITY_LOG_RESPONSE_WRAPPER));
        }

        /**
         * The names of the cookies the response sets; their values are secrets and stay out.
         */
        @Override
        public ZLList<ZLMap> getSetCookieContentForLoggingZLList(HttpServletRequest request, HttpServletResponse response) {
            ZLList<ZLMap> cookies = new ZLList<>(ZLMap.class);
            for (String setCookie : response.getHeaders("Set-Cookie")) {
                // Everything before the first '=' is the name: "SID=abc; Path=/" gives "SID", and
                // a header without '=' is kept whole; both are trimmed. A response with no
                // Set-Cookie headers gives an empty list.
                int eq = setCookie.indexOf('=');
                cookies.add(new ZLMap().put("name", (eq < 0 ? setCookie : setCookie.substring(0, eq)).trim()));
            }
            return cookies;
        }

        @Override
        public String getHeader(SecurityLogRequestWrapper requestWrapper, String name) {
            return requestWrapper.getHeader(name);
        }

        @Override
        public String getSecurityConfigMethod(HttpServletRequest request) {
            // This and the next three attribute getters cast to String and yield null when the
            // attribute is absent.
            return (String) request.getAttribute(LogClientUtil.METHOD_ATTRIBUTE_NAME);
        }

        @Override
        public String getPath(HttpServletRequest request) {
            return (String) request.getAttribute(LogClientUtil.PATH_ATTRIBUTE_NAME);
        }

        @Override
        public String getOperationParam(HttpServletRequest request) {
            return (String) request.getAttribute(LogClientUtil.OPERATION_PARAM_ATTRIBUTE_NAME);
        }

        @Override
        public String getOperationValue(HttpServletRequest request) {
            return (String) request.getAttribute(LogClientUtil.OPERATION_VALUE_ATTRIBUTE_NAME);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, String[]> getParams(SecurityLogRequestWrapper requestWrapper) {
            // Read from the wrapper's attributes, not the request's, with an unchecked cast.
            return (Map<String, String[]>) requestWrapper.getAttribute(LogClientUtil.ACCESSLOG_PARAMS_MAP);
        }

        @Override
        public ZLList<ZLMap> getRequestHeaders(SecurityLogRequestWrapper requestWrapper, HttpServletRequest request, List<String> excludedHeaders) {
            ZLList<ZLMap> headers = new ZLList<>(ZLMap.class);
            // The header enumerations are copied into lists so they can be iterated and joined.
            for (String name : Collections.list(requestWrapper.getHeaderNames())) {
                addHeader(headers, name, Collections.list(requestWrapper.getHeaders(name)), excludedHeaders);
            }
            return headers;
        }

        @Override
        public ZLList<ZLMap> getResponseHeaders(SecurityLogResponseWrapper responseWrapper, HttpServletResponse response, List<String> excludedHeaders) {
            ZLList<ZLMap> headers = new ZLList<>(ZLMap.class);
            // Names and values here come from the servlet response itself.
            for (String name : response.getHeaderNames()) {
                addHeader(headers, name, response.getHeaders(name), excludedHeaders);
            }
            return headers;
        }

        @Override
        public Object getStreamContent(HttpServletRequest request) {
            // Returned as stored, of any type, or null when the attribute is absent.
            return request.getAttribute(LogClientUtil.ACCESSLOG_STREAM_CONTENT);
        }

        private static void addHeader(ZLList<ZLMap> headers, String name, Collection<String> values, List<String> excludedHeaders) {
            // excludedHeaders must be lower case, because the name is lowered before the lookup.
            // "Cookie" is dropped when the list holds "cookie", while a listed "Cookie" never
            // matches.
            if (!excludedHeaders.contains(name.toLowerCase())) {
                // Repeated headers merge into one entry: Accept "a" and Accept "b" give the value
                // "a,b".
                headers.add(new ZLMap().put("name", name).put("value", String.join(",", values)));
            }
        }
    }
}
