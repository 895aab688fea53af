/*
 * Derives the request method, client IP and client port for the access log. When a load balancer
 * forwards the request, it reports the client values from its headers and keeps the socket-level
 * values as the balancer's own. Each address or port helper returns a pair: the client value
 * first, then the balancer value, which is null when the header is absent.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.util.containers.Tuple;

import javax.servlet.http.HttpServletRequest;

public class AccessLogUtil {

    /**
     * Read once at class load; the system property can rename the header.
     */
    public static final String LB_SSL_REMOTE_IP_HEADER_NAME = System.getProperty("com.zoho.lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP"); // NO I18N
    public static final String LB_REMOTE_PORT = "LB_REMOTE_PORT";

    private AccessLogUtil(){
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }


    /**
     * For example, a POST carrying the override header DELETE is reported as "POST-DELETE".
     */
    public static String getMethod(HttpServletRequest request){
        String method = request.getMethod();
        String overRideMethod = request.getHeader("X-HTTP-Method-Override");
        if (overRideMethod != null) {
            method = method + "-" + overRideMethod;
        }
        return method;
    }

    public static Tuple<String, String> getRemoteAddressInfo(HttpServletRequest request){
        String remoteAddr = request.getRemoteAddr();
        String lbIP = null;
        if (request.getHeader(AccessLogUtil.LB_SSL_REMOTE_IP_HEADER_NAME) != null) {
            lbIP = remoteAddr;
            remoteAddr = request.getHeader(AccessLogUtil.LB_SSL_REMOTE_IP_HEADER_NAME);
        }
        return new Tuple<String, String>(remoteAddr, lbIP);
    }

    public static Tuple<Integer, Integer> getRemotePortInfo(HttpServletRequest request){
        Integer remotePort = request.getRemotePort();
        Integer lbPort = null;
        if (request.getHeader(LB_REMOTE_PORT) != null) {
            lbPort = remotePort;
            // getIntHeader throws NumberFormatException if the header is not an integer.
            remotePort = request.getIntHeader(LB_REMOTE_PORT);
        }
        return new Tuple<Integer, Integer>(remotePort, lbPort);
    }
}
