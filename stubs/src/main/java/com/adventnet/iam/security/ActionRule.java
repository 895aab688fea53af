// Stand-in for the security filter's action rule, which no registry serves: a rule with no path or
// operation, no scoped services, not internal and needing no system authentication.
package com.adventnet.iam.security;

import java.util.List;

public class ActionRule {

	public String getPath() {
		return null;
	}

	public String getOperationParam() {
		return null;
	}

	public String getOperationValue() {
		return null;
	}

	public List<String> getScopedServices() {
		return null;
	}

	public boolean isInternal() {
		return false;
	}

	public boolean isISCSystemAuthRequired() {
		return false;
	}

	public boolean isDCSystemAuthRequired() {
		return false;
	}
}
