/*
 * Supplies AccessLogInterface with mostly fixed answers: request start and end do nothing,
 * getResponse and getSecurityConfigMethod return null, and ticket validation always passes. Path,
 * operation param and operation value come from the ActionRule stored in the request's "urlrule"
 * attribute, and each is null when that attribute is absent.
 */
package com.zoho.logs.logclient.valve;

import com.adventnet.iam.security.ActionRule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class DefaultAccessLogImpl implements AccessLogInterface {

	@Override
	public void startOfRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		
	}

	@Override
	public void endOfRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		
		
	}

	@Override
	public String getResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		return null;
	}

	/**
	 * An absent attribute yields null, while a value of another type makes the cast throw
	 * ClassCastException.
	 */
	private static ActionRule getActionRule(HttpServletRequest httpServletRequest) {
		return (ActionRule) httpServletRequest.getAttribute("urlrule");
	}

	@Override
	public String getPath(HttpServletRequest httpServletRequest) {
		ActionRule ar = getActionRule(httpServletRequest);
		return ar == null ? null : ar.getPath();
	}

	@Override
	public String getOperationParam(HttpServletRequest httpServletRequest) {
		ActionRule ar = getActionRule(httpServletRequest);
		return ar == null ? null : ar.getOperationParam();
	}

	@Override
	public String getOperationValue(HttpServletRequest httpServletRequest) {
		ActionRule ar = getActionRule(httpServletRequest);
		return ar == null ? null : ar.getOperationValue();
	}

	@Override
	public boolean validateTicket(HttpServletRequest httpServletRequest) {
		// Every request passes without its ticket being inspected.
		return true;
	}

	@Override
	public String getSecurityConfigMethod(HttpServletRequest httpServletRequest) {
		return null;
	}
}
