/*
 * Reports a fixed Jackson Version for this datatype package, parsed once into a shared constant
 * that version() returns.
 */
package com.zoho.logs.json.jacksontype.jsonorg;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.Version;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.Versioned;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {

	public final static Version VERSION = VersionUtil.parseVersion("2.8.3", "com.zoho.logs.shaded.com.fasterxml.jackson.datatype", "jackson-datatype-json-org");

	@Override
	public Version version() {
		return VERSION;
	}

}
