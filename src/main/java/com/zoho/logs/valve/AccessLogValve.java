package com.zoho.logs.valve;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

import org.apache.catalina.AccessLog;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Tomcat valve that, once a response is complete, hands the request, the response and the time
 * taken to the listener of the web application that marked the request with the
 * "com.zoho.logs.logclient.accessLog.context" attribute. Web applications register their listener
 * under that name with addListener; initAccessLogValve tells them a valve is in the pipeline.
 */
public class AccessLogValve extends ValveBase implements AccessLog {

    private static final String CONTEXT_ATTRIBUTE = "com.zoho.logs.logclient.accessLog.context";
    public static boolean initAccessLogValve = false;
    private static final Map<String, AccessLogListener> LISTENERS = new ConcurrentHashMap<>();
    private boolean requestAttributesEnabled;

    public AccessLogValve() {
        super(true);
        initAccessLogValve = true;
    }

    public static void addListener(String context, AccessLogListener listener) {
        LISTENERS.put(context, listener);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        getNext().invoke(request, response);
    }

    @Override
    public void log(Request request, Response response, long time) {
        Object context = request.getAttribute(CONTEXT_ATTRIBUTE);
        AccessLogListener listener = context == null ? null : LISTENERS.get(context.toString());
        if (listener != null) {
            listener.onAccessLog(request, response, time);
        }
    }

    @Override
    public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
        this.requestAttributesEnabled = requestAttributesEnabled;
    }

    @Override
    public boolean getRequestAttributesEnabled() {
        return requestAttributesEnabled;
    }
}
