/*
 * Shared HTTP header names, header-value prefixes, content types, and method and status enums.
 */
package com.zoho.logs.common.util.http;

public class HTTPConstants {

    public static final String JUNK_JSON = "{jsondata : e9f7e83dcc8d6d4f373283b3c81f45d7e860deb54a3dacfa" +
            "zohologsdebuggingmadeeasye6ff0745cbff01a31e618a1fb92fa4212e7f6d209913cf346c7d5b7";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String ISC_SIGNATURE = "iscsignature";

    public static final String JSON_IMPURITY_CHECK = "json-impurity-check";

    public static final String RESPONSE_CONTENT_TYPE = "res-content-type";

    public static final String AUTHORIZATION = "Authorization";
    
    /**
     * Both authorization prefixes end with a space, so a token can be appended directly to form
     * the Authorization header value.
     */
    public static final String ZOHO_OAUTHTOKEN = "Zoho-oauthtoken ";

    public static final String ZOHO_API_KEY = "Zoho-enczapikey ";

    public static final String SEARCH_THROTTLE_ERROR_TYPE = "SEARCH_THROTTLE";
    public static final String ERROR_TYPE = "errorType";

    /**
     * Used only as a holder for compile-time String constants, which are read without creating an
     * instance.
     */
    public class ContentType{
        public static final String APPLICATION_JSON = "application/json";

        public static final String APPLICATION_CSV = "application/csv";

        public static final String APPLICATION_ZIP = "application/zip";

        public static final String APPLICATION_CSP_REPORT = "application/csp-report";

        public static final String APPLICATION_PLAIN_TEXT = "text/plain";

        public static final String TEXT_EVENTSTREAM = "text/event-stream";
    }

    /**
     * Declaration order differs from com.zoho.logs.common.util.HTTPMethod and PATCH is absent, so
     * the ordinals of the two enums do not correspond.
     */
    public enum HTTPMethods {
        GET,
        POST,
        HEAD,
        OPTIONS,
        PUT,
        DELETE,
        TRACE;

    }

    /**
     * The HTTP status an error code maps to; NEUTRAL_STATUS_CODE when the code implies none.
     */
    public enum HttpStatusCode {
        NEUTRAL_STATUS_CODE,
        UNAUTHORIZED
    }

}
