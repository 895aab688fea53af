package com.zoho.logs.common.util;

/**
 * Numbers are set explicitly, so they do not depend on the order of the constants. FAILURE is 0
 * and SUCCESS is 1.
 */
public enum EventOutcome {
	FAILURE(0),
	SUCCESS(1);
	
	private int id;
	
	private EventOutcome(int seq) {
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
