package com.zoho.logs.manager;

import com.zoho.logs.logclient.security.SecurityFrameworkFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The signer of the server's signed (ISC) console calls.
 */
public class PrivatekeyApiGenerator {

	private static final Logger LOGGER = Logger.getLogger(PrivatekeyApiGenerator.class.getName());

	/**
	 * Makes a signature with the security framework's private key, so that the signer is set up
	 * before the first signed console call. Returns null, and only logs, when there is no signer.
	 */
	public static String signature() {
		try {
			return SecurityFrameworkFactory.sign();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "No ISC signature available: {0}", e.toString());
			return null;
		}
	}
}
