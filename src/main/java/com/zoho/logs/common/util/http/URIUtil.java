/*
 * Adds a query parameter to a URIBuilder only when its value is non-null.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

public class URIUtil {
    public static void addNonNullParam(URIBuilder uriBuilder, String name, String value) {
        if (value == null) {
            return;
        }
        uriBuilder.addParameter(name, value);
    }
}
