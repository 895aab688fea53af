package com.zoho.logs.common.util;

/**
 * getNumber is the ordinal, so TCP is 0 and UDP is 1. Reordering the constants changes these
 * numbers.
 */
public enum TransportProtocol {
	TCP,
	UDP;
	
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
