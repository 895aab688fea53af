package com.zoho.logs.common.util.sf;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;
import com.zoho.logs.logclient.security.SecurityFrameworkProvider;

import java.net.URI;
import java.util.List;

/**
 * ZLogsSecurityFrameworkProvider
 */
class ZLogsSecurityFrameworkProvider extends SecurityFrameworkProvider {
    /**
     * @return true if the action rule for the given method and URL is internal and scoped to ZohoLogs or all services.
     */
    @Override
    public boolean needISCSignature(URI uri, String method) {
        // Only the URI path is matched against the ROOT security properties, so the query string
        // plays no part in the lookup.
        URLRule rule = getURLRule(uri);

        if (rule == null) {
            return false;
        }

        // scope : null to capture all scoped services
        ActionRule actionRule = rule.getActionRule(method, null);

        if (actionRule == null) {
            return false;
        }

        List<String> scopes = actionRule.getScopedServices();

        if (scopes == null) {
            return false;
        }

        // Both conditions must hold: an internal action scoped elsewhere, or a non-internal one
        // scoped to ZohoLogs, needs no signature.
        return actionRule.isInternal() && (scopes.contains("ZohoLogs") || scopes.contains("all"));
    }


    /**
     * Returns null when the ROOT properties are not loaded; needISCSignature then answers false.
     */
    private static URLRule getURLRule(URI url) {
        SecurityFilterProperties config = SecurityFilterProperties.getInstance("ROOT");

        if (config == null) {
            return null;
        }

        URLRule urlRule = config.getURLRule(url.getPath());

        return urlRule;
    }
}
