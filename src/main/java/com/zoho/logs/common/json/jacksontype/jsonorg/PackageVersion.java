/*
 * Reports a fixed Jackson Version for this module through Versioned, parsed once into a shared
 * constant.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.Version;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.Versioned;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
	
    /**
     * parseVersion splits the dotted string into major, minor and patch numbers.
     */
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.16.1", "com.zoho.logs.shaded.com.fasterxml.jackson.datatype", "jackson-datatype-json-org");

    @Override
    public Version version() {
        return VERSION;
    }

}
