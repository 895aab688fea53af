// Stand-in for the security filter's request wrapper, which no registry serves: every request gets
// the stand-in ActionRule, which needs no system authentication.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityRequestWrapper {

	private static final ActionRule NO_RULE = new ActionRule();

	public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
		return new SecurityRequestWrapper();
	}

	public ActionRule getURLActionRule() {
		return NO_RULE;
	}
}
