/*
 * Declares the per-request callbacks for the start and end of a request, plus lookups of the
 * response, the matched path, the operation param and value, the security-config method and ticket
 * validity that an access log implementation supplies.
 */
package com.zoho.logs.logclient.valve;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has the abstract methods inorder to register all the funcionality.
 */
@Deprecated
public interface AccessLogInterface {

    public void startOfRequest(HttpServletRequest request,HttpServletResponse response);

    public void endOfRequest(HttpServletRequest request,HttpServletResponse response);

    public String getResponse(HttpServletRequest request,HttpServletResponse response);

    public String getPath(HttpServletRequest request);

    public String getOperationParam(HttpServletRequest request);

    public String getOperationValue(HttpServletRequest request);

    public String getSecurityConfigMethod(HttpServletRequest request);

    boolean validateTicket(HttpServletRequest request);

}
