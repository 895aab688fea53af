/*
 * Counter that keeps one LogCounter per named attribute, with index i of the counters matching
 * index i of the attribute list, so several related counts move together under one metric.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.util.List;

public class MultiAttributeCounter extends Counter {

    List<String> attributes;
    LogCounter[] logCounters;

    public MultiAttributeCounter(List<String> attributes) {
        this.attributes = attributes;
        logCounters = new LogCounter[attributes.size()];
        for (int i=0; i<attributes.size(); i++) {
            logCounters[i] = new LogCounter();
        }
    }

    /**
     * Adds one to every attribute's counter; the inherited Counter count is left unchanged.
     */
    @Override
    public void inc() {
        for (int i=0; i<logCounters.length; i++) {
            logCounters[i].inc();
        }
    }

    /**
     * The value count must equal the attribute count, and a mismatch throws before any counter
     * changes. Example: with attributes [a, b], inc(3, 5) gives counters 3 and 5, then dec(1, 1)
     * leaves 2 and 4. Under Java's overload rules, a call with a single long resolves to the
     * inherited inc(long), and likewise for dec, not to these varargs methods.
     */
    public void inc(long... n) throws LogException {

        if (attributes.size() != n.length) {
            throw new LogException(LogAgentErrorCodes.INVALID_METRICS_VALUE_COUNT, "Metrics param count provided does not match with the atttributes provided "
                    + "Available attributes: "+ attributes);
        }

        for (int i=0; i<n.length; i++) {
            logCounters[i].inc(n[i]);
        }
    }

    @Override
    public void dec() {
        for (int i=0; i<logCounters.length; i++) {
            logCounters[i].dec();
        }
    }

    public void dec(long... n) throws LogException {

        if (attributes.size() != n.length) {
            throw new LogException(LogAgentErrorCodes.INVALID_METRICS_VALUE_COUNT, "Metrics param count provided does not match with the atttributes provided "
                    + "Available attributes: "+ attributes);
        }

        for (int i=0; i<n.length; i++) {
            logCounters[i].inc(-n[i]);
        }
    }

    public List<String> getAttributes() {
        return attributes;
    }

    /**
     * Returns the internal array itself, so changes made through it alter this counter.
     */
    public LogCounter[] getCounters() {
        return logCounters;
    }
}
