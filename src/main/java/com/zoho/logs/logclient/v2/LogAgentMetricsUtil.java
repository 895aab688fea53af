package com.zoho.logs.logclient.v2;

import com.zoho.logs.shaded.com.codahale.metrics.MetricFilter;

public class LogAgentMetricsUtil {

	/**
	 * Matches the metrics whose registered name starts with the given string.
	 */
	public static MetricFilter startsWithFilter(String prefix) {
		return MetricFilter.startsWith(prefix);
	}
}
