// Stand-in for the security filter's configuration, which no registry serves: no service name, no
// URL rules and no named regex patterns are configured.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class SecurityFilterProperties {

	private static final SecurityFilterProperties EMPTY = new SecurityFilterProperties();

	public static SecurityFilterProperties getInstance(String context) {
		return EMPTY;
	}

	public static String getServiceName() {
		return null;
	}

	public URLRule getURLRule(String path) {
		return null;
	}

	public Pattern getRegexPattern(String name) {
		return null;
	}
}
