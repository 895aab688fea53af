// Stand-in for the security filter's signing utility, which no registry serves: it has no key to sign
// with, so sign() refuses and no service name is read from a signature.
package com.adventnet.iam.security;

public class SecurityUtil {

	public static String sign() {
		throw new IAMSecurityException("no signing key in the stand-in security library");
	}

	public static String getServiceNameFromISCSignature(SecurityRequestWrapper request) {
		return null;
	}
}
