// Stand-in for the security filter's logging request wrapper, which no registry serves.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityLogRequestWrapper extends HttpServletRequestWrapper {

	public SecurityLogRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
