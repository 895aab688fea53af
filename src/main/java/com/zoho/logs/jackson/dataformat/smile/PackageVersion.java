/*
 * Builds one shared Version object for the Smile data-format module when the class loads, by
 * parsing fixed version, group and artifact strings; version() returns that same instance on every
 * call.
 */
package com.zoho.logs.jackson.dataformat.smile;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.Version;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.Versioned;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
        "2.8.3", "com.zoho.logs.jackson.dataformat", "jackson-dataformat-smile");

    @Override
    public Version version() {
        return VERSION;
    }
}
