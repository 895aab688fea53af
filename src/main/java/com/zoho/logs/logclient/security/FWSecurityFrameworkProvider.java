/*
 * Decides whether an outgoing call needs an ISC signature. The factory selects it only for its
 * three listed service names. The decision rests on the URL rule that the ROOT security filter
 * configuration holds for the URI path.
 */
package com.zoho.logs.logclient.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;

import java.net.URI;
import java.util.List;

class FWSecurityFrameworkProvider extends SecurityFrameworkProvider {
    private String serviceName;

    public FWSecurityFrameworkProvider(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     *
     * @return true if the action rule of the URL is internal and scoped to this service or to all services
     */
    @Override
    public boolean needISCSignature(URI uri, String method) {
        // A missing configuration, URL rule, action rule or scope list each gives false.
        URLRule urlRule = getURLRule(uri);
        if (urlRule == null) {
            return false;
        }
        // The action rule is looked up by HTTP method alone, with null as the second argument.
        ActionRule rule = urlRule.getActionRule(method, null);
        if (rule == null) {
            return false;
        }
        List<String> scopedServices = rule.getScopedServices();
        if (scopedServices == null) {
            return false;
        }
        // An internal rule scoped to ["all"] gives true. An internal rule scoped only to another
        // service gives false, as does any non-internal rule.
        return rule.isInternal() && (scopedServices.contains(serviceName) || scopedServices.contains("all"));
    }

    private static URLRule getURLRule(URI url) {
        // Only the "ROOT" configuration is consulted.
        SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance("ROOT");
        if (securityFilterConfig == null) { // no security filter configuration for ROOT
            return null;
        }
        URLRule urlRule = securityFilterConfig.getURLRule(url.getPath());
        return urlRule;
    }
}
