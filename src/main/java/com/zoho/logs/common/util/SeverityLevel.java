package com.zoho.logs.common.util;

/**
 * The numbers are explicit and leave gaps: LOW 1, MEDIUM 5, HIGH 8. Higher means more severe.
 */
public enum SeverityLevel {
	LOW(1),
	MEDIUM(5),
	HIGH(8);
	
	private int id;
	
	SeverityLevel(int seq) {
		this.id = seq;
	}
	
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
		return this.id;
	}
}
