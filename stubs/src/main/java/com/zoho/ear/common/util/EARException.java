// Stand-in for the encryption-at-rest agent's exception, which no registry serves.
package com.zoho.ear.common.util;

public class EARException extends Exception {

	public EARException(String message) {
		super(message);
	}
}
