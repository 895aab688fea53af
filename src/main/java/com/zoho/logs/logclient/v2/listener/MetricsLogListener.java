package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;

import java.util.Collections;

/**
 * Counts the records of its log type that leave the queue for the target, as a meter sent with
 * the other agent metrics. It never drops a record.
 */
public final class MetricsLogListener extends LogListenerInternal {

    private final Meter logCountMeter;

    public MetricsLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
        logCountMeter = AgentMetricsRegistry.getOrAddMeter("Listener", MetricsLogListener.class.getSimpleName(), "log-count", Collections.singletonMap("id", idKey), false);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        logCountMeter.mark();
        return false;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return null;
    }

    @Override
    public int order() {
        // After the local-logging listener (900), so only records that go on are counted.
        return 1000;
    }
}
