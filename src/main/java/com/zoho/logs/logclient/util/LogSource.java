/*
 * Maps each log source to a numeric id and the Protocol it arrives over, with lookups by id and by
 * protocol; the ids are unique but not in declaration order.
 */
package com.zoho.logs.logclient.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum LogSource {
	HTTP(1, Protocol.HTTP),
	LOGS_KAFKA(2, Protocol.KAFKA),
	UDP(3, Protocol.UDP),
	MQ_KAFKA(4, Protocol.KAFKA),
	UPLOAD(5, Protocol.HTTP),
	IMPORTED(7, Protocol.HTTP),
	WEBSOCKET(8,Protocol.OTHERS),
	CATALYST_KAFKA(6, Protocol.KAFKA),
	ZQ_KAFKA(10, Protocol.KAFKA),
	MM_TCP(11, Protocol.TCP),
	ALL_SOURCE(9,Protocol.OTHERS),
	SCHEDULE_VIEW(12,Protocol.DERIVED),
	RSYSLOG_FILE(13,Protocol.OTHERS),	
	RSYSLOG_UDP(14,Protocol.UDP),	
	RSYSLOG_UNIXSOCK(15,Protocol.OTHERS),
	SYSLOG(16,Protocol.OTHERS),
	CORRELATION(17,Protocol.DERIVED),
	IMUXSCOK_TCP(18,Protocol.TCP),
	IMFILE_TCP(19,Protocol.TCP),
	IMUDP_TCP(20,Protocol.TCP),
	AWS_SQS(21,Protocol.OTHERS)

	;
		
	private int id;
	private Protocol protocol;

	private LogSource(int id, Protocol protocol) {
	
		this.id = id;
		this.protocol = protocol;
	}

	/**
	 * Linear scan over all constants; returns null for an unknown id, for example 22, so callers
	 * must check the result.
	 */
	public static LogSource getLogSourceForId(int id) {
		for (LogSource logSource : LogSource.values()) {
			if (id == logSource.getNumber())
				return logSource;
		}
		return null;
	}

	/**
	 * Same scan as getLogSourceForId, but yields the constant name, or null when no id matches.
	 */
	public static String getLogSourceNameForId(int id) {
		for (LogSource logSource : LogSource.values()) {
			if (id == logSource.getNumber())
				return logSource.getName();
		}
		return null;
	}

	public String getName() {
		return name();
	}

	public int getNumber() {
		return id;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Compares by reference; KAFKA gives LOGS_KAFKA, MQ_KAFKA, CATALYST_KAFKA and ZQ_KAFKA in
	 * declaration order, and a null protocol yields an empty list.
	 */
	public static List<LogSource> getSourceForProtocol(Protocol protocol) {
		return Arrays.stream(values()).filter(logSource ->protocol == logSource.getProtocol() ).collect(Collectors.toList());

	}
}
