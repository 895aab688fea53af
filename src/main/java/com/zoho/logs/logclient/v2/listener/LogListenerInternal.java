/*
 * Base type of all listeners: each holds the log-type key it was created for and supplies
 * onMessage, onShorten and the order value that LogListenerFactory sorts chains by, lowest first.
 * As a ConfigNotifier it has processNotification, which returns false here unless a subclass
 * overrides it.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.util.EventListener;

public abstract class LogListenerInternal extends ConfigNotifier implements EventListener {
    protected final ProjectServiceLogTypeNames idKey;

    public LogListenerInternal(ProjectServiceLogTypeNames idKey) {
        this.idKey = idKey;
    }

    /**
     * Handles a log message of the given log type.
     * 
     * @param idKey
     * @param log  - Log to print
     */
    public abstract boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log);

    public abstract String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log);

    public abstract int order();

    @Override
    protected boolean processNotification() {
        return false;
    }

}
