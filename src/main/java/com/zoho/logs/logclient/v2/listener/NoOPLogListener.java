/*
 * Keeps every record and offers no shortened form. onMessage returns false and onShorten null, the
 * same answers MetricsLogListener gives, but without counting anything.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

/**
 * The listener that does nothing: the default of log.listener.all and log.listener.truncate.
 */
public class NoOPLogListener extends LogListener {

    public NoOPLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        // False leaves the record in place.
        return false;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log) {
        // Null means no shortened text.
        return null;
    }
}
