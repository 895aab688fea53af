/*
 * Finishes an access log that AccessLogHandler prepared during the filter pass and stored as a
 * request attribute. The container calls onAccessLog after the response is written. It adds the
 * bytes written and the container's elapsed time, moves the start timestamps back to match that
 * time, reconciles the status code and sends the map to LogAPI under "access". A single shared
 * instance is created lazily under a lock and is what AccessLogHandler registers with the valve.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.valve.AccessLogListener;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class AccessLogListenerImpl implements AccessLogListener {
    private static final Logger LOGGER = Logger.getLogger(AccessLogListenerImpl.class.getName());

    /**
     * Guards only the creation of the shared instance in getInstance.
     */
    private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());
    private static AccessLogListenerImpl instance = null;
    private static final String CHANGE_IN_STATUS_CODE = "change_in_status_code_";
    private AccessLogListenerImpl(){

    }

    /**
     * The outer null check skips locking once the instance exists. The inner check stops a thread
     * that waited on the lock from creating a second instance.
     */
    public static AccessLogListenerImpl getInstance() {
        if(instance == null){
            try (CloseableLock.ResourceLock ignore = LOCK.lock()) {
                if(instance == null){
                    instance = new AccessLogListenerImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAccessLog(Request request, Response response, long timeTaken) {
        try {
            // AccessLogHandler sets this attribute only when the valve is enabled and the listener
            // registered. Otherwise the handler has already logged the request, or skipped it, so
            // nothing is logged here.
            Object zlMapObj = request.getAttribute(AccessLogHandler.ACCESS_LOG_ATTRIBUTE);
            if(zlMapObj == null) {
                LOGGER.log(Level.INFO, "ZLMap object is null from request attribute");
                return;
            }
            ZLMap accessLog = (ZLMap) zlMapObj;
            accessLog.put("bytes_out", response.getBytesWritten(true));
            // Replaces the filter-measured duration with the container's, which also covers
            // writing the response.
            accessLog.put("time_taken", timeTaken);
            // Modifying _zl_timestamp comparing to AccessLogHandler's prepareAccessLog method.
            // In order to preserve the _zl_timestamp semantics i.e., "when a request started."
            long startMillis = DateTimeUtil.getCurrentTimeMillis() - timeTaken;
            // For example, if now is 10,000 ms and timeTaken is 250, both timestamps become 9,750.
            accessLog.put("_zl_timestamp", startMillis);
            accessLog.put("_zl_received_time", startMillis);
            // Must run before LogAPI.log so the status sent is the final one.
            verifyStatusCode(response, accessLog);
            LogAPI.log("access", accessLog);
        } catch( Exception e){
            // Failures are rate-limited per minute under the "access" key, so a broken request
            // pattern cannot flood this logger.
            LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Exception while logging access log", e, "access");
        }
    }

    /**
     * When the status code of the response differs from the one recorded by the filter,
     * the response status is logged and the message is tagged with the filter's status code.
     * @param response the response
     * @param accessLog the access log
     */
    public void verifyStatusCode(Response response, ZLMap accessLog) {
        int statusCodeFromResponse = response.getStatus();
        // The handler stores status as a boxed int. If the key is missing, the unboxing throws,
        // and onAccessLog's catch absorbs it.
        int statusCodeFromFilter = (Integer) accessLog.get("status");
        if(statusCodeFromFilter != statusCodeFromResponse) {
            accessLog.put("status", statusCodeFromResponse);
            // For example, if the filter saw 200 and the response ended with 500, status becomes
            // 500 and the message is tagged "change_in_status_code_200".
            Util.appendTagToMessage(accessLog, CHANGE_IN_STATUS_CODE + statusCodeFromFilter);
        }
    }
}
