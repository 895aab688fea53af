// Stand-in for the security filter's exception, which no registry serves.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

	public IAMSecurityException(String message) {
		super(message);
	}
}
