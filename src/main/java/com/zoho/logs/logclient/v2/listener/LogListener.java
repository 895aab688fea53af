/*
 * Base for user listeners: messages are not consumed by default, and order is final at 0, so every
 * subclass sorts at the same position; onShorten is left for subclasses to supply.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

public abstract class LogListener extends LogListenerInternal {

    public LogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return false;
    }

    @Override
    public final int order() {
        return 0;
    }
}
