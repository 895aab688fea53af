package com.zoho.logs.valve;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Told by AccessLogValve of each finished request of its web application.
 */
public interface AccessLogListener {

    void onAccessLog(Request request, Response response, long timeTaken);
}
