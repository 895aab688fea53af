package com.zoho.logs.common.util;

/**
 * getNumber is the ordinal. Reordering or inserting constants changes the number of every later
 * constant.
 */
public enum ApplicationProtocol {
	HTTP,
	HTTPS,
	SMTP,
	IMAP,
	POP3,
	SSH;
	
	/**
	 * This method returns the alias (name) of the event information available.
	 * @return this enum instance's name as <code>String</code>
	 */
	public String getName() {
		return this.name();
	}
	
	/**
	 * This method returns an unique number for this enum instance.
	 * @return this enum instances unique number. Unique only in this enum.
	 */
	public int getNumber() {
		return this.ordinal();
	}
}
