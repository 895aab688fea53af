/*
 * Handles oversized logs by writing each one to a local log named "LargeLog" through
 * LocalLoggingManager, and counts it as dropped when that write throws IOException. It never
 * consumes ordinary messages and never returns shortened text.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLargeLogListner extends LogListenerInternal {

    private static final Logger LOGGER = Logger.getLogger(DefaultLargeLogListner.class.getName());

    private Counter discardedLogCounter;

    public DefaultLargeLogListner(ProjectServiceLogTypeNames idKey) {
        super(idKey);
        // The drop counter is fetched once at construction and tagged with this listener's key, so
        // onShorten only has to increment it.
        discardedLogCounter = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "LargeLog", "count", Collections.singletonMap("id", idKey), false);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return false;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log) {
        try {
            LocalLoggingManager.logLocally("LargeLog", idKey, log);
        } catch (IOException e) {
            LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Exception while initalizing local logger for large log", e, "LargeLog");
            discardedLogCounter.inc();
        }
        // Returns null whether or not the local write succeeded, so no shortened text is ever
        // produced.
        return null;
    }

    @Override
    public int order() {
        return 0;
    }
}
