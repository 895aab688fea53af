// Stand-in for the security filter's URL rule, which no registry serves: it holds no action rules.
package com.adventnet.iam.security;

public class URLRule {

	public ActionRule getActionRule(String method, String scope) {
		return null;
	}
}
