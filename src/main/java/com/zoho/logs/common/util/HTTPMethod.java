package com.zoho.logs.common.util;

/**
 * getNumber is the ordinal, so POST is 0 and TRACE is 7. Changing the order renumbers the
 * constants.
 */
public enum HTTPMethod {
	POST,
	PUT,
	DELETE,
	GET,
	PATCH,
	HEAD,
	OPTIONS,
	TRACE;
	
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
