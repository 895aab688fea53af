// Stand-in for the security filter's logging response wrapper, which no registry serves.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityLogResponseWrapper extends HttpServletResponseWrapper {

	public SecurityLogResponseWrapper(HttpServletResponse response) {
		super(response);
	}
}
