/*
 * Transport categories, each carrying a fixed numeric type code from 1 to 6.
 */
package com.zoho.logs.logclient.util;

public enum Protocol {
	   
	TCP (1),
	UDP (2),
	HTTP (3),
	KAFKA (4),
	DERIVED(5),
	OTHERS(6)

	;

	private final int type;

	private Protocol(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

}
