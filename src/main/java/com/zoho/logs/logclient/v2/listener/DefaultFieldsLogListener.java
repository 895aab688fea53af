/*
 * Pass-through listener: it never consumes or shortens a message (onMessage returns false,
 * onShorten null), and its order of -900 places it before higher-order listeners, such as local
 * logging at 900, in the factory's sorted set.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

public final class DefaultFieldsLogListener extends LogListenerInternal {

    public DefaultFieldsLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return false;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return null;
    }

    @Override
    public int order() {
        return -900;
    }

}
