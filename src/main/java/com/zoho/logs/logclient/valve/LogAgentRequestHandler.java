package com.zoho.logs.logclient.valve;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the requests the agent serves itself; AccessLogFilter then neither runs the chain nor
 * logs them. The agent serves no URL of a web application, so every request goes on.
 */
public class LogAgentRequestHandler {

    private LogAgentRequestHandler() {
    }

    public static boolean executeOnMatch(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }
}
