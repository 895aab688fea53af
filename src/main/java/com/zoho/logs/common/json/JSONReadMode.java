/*
 * Reads the legacy-databind system property once, at class load. The result is true unless the
 * property is set to false in any letter case.
 */
package com.zoho.logs.common.json;

public final class JSONReadMode {
    public static final String LEGACY_DATABIND_READ_PROPERTY =
            "com.zoho.logs.json.legacyDatabindRead";

    private static final boolean LEGACY_DATABIND_READ =
            !"false".equalsIgnoreCase(System.getProperty(LEGACY_DATABIND_READ_PROPERTY, "true"));

    private JSONReadMode() { }

    public static boolean isLegacyDatabindRead() {
        return LEGACY_DATABIND_READ;
    }
}
