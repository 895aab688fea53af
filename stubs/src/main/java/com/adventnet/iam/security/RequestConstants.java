// Stand-in for the security filter's request constants, which no registry serves; the names are the
// ones the callers also spell out ("SystemAuthorization", "Authorization", "iscsignature").
package com.adventnet.iam.security;

public class RequestConstants {

	public enum HEADER_NAME {
		SYSTEM_AUTHORIZATION("SystemAuthorization"), AUTHORIZATION("Authorization");

		private final String value;

		HEADER_NAME(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum PARAM_NAME {
		ISC_SIGNATURE_PARAM_NAME("iscsignature");

		private final String value;

		PARAM_NAME(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
