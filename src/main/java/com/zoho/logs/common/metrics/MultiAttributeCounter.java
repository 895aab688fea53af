/*
 * A Counter that keeps one LogCounter per named attribute, in the order of the attribute list. The
 * no-argument inc and dec apply to every attribute at once. The varargs forms take one value per
 * attribute, matched by position.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.util.List;

public class MultiAttributeCounter extends Counter {
	
	List<String> attributes;
	LogCounter[] logCounters;
	
	public MultiAttributeCounter(List<String> attributes) {
		this.attributes = attributes;
		logCounters = new LogCounter[attributes.size()];
		for (int i = 0; i < attributes.size(); i++) {
			logCounters[i] = new LogCounter();
		}
	}

	@Override
	public void inc() {
		for (int i = 0; i < logCounters.length; i++) {
			logCounters[i].inc();
		}
	}
	
	public void inc(long ... n) throws LogException {
		// The number of values must equal the number of attributes, e.g. attributes [size, count]
		// need inc(a, b). Otherwise nothing is added and LogException is thrown.
		if (attributes.size() != n.length) {
			throw new LogException(LogAgentErrorCodes.INVALID_METRICS_VALUE_COUNT, "Metrics param count provided does not match with the atttributes provided Available attributes: " + attributes);
		}
		for (int i = 0; i < n.length; i++) {
			logCounters[i].inc(n[i]);
		}
	}

	@Override
	public void dec() {
		for(int i=0;i<logCounters.length;i++){
			logCounters[i].dec();
		}
	}
	
	public void dec(long ... n) throws LogException {
		if (attributes.size() != n.length) {
			throw new LogException(LogAgentErrorCodes.INVALID_METRICS_VALUE_COUNT, "Metrics param count provided does not match with the atttributes provided Available attributes: " + attributes);
		}
		for (int i = 0; i < n.length; i++) {
			// Subtracts by adding the negated value to the matching counter.
			logCounters[i].inc(-n[i]);
		}
	}

	public List<String> getAttributes() {
		return attributes;
	}

	public LogCounter[] getCounters() {
		return logCounters;
	}
	
	
}
