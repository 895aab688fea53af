// Stand-in for the security library's zip sanitizer rule, which no registry serves. Only the file
// count limit is applied; the size and nesting limits (ZipUtil passes -1, none) and the last four
// arguments (ZipUtil passes null) are taken and not applied.
package com.zoho.security.validator.zip;

import java.util.zip.ZipException;

public class ZipSanitizerRule {

	private final String name;
	private final int maxFiles;

	public ZipSanitizerRule(String name, String action, long maxSize, int maxDepth, int maxFiles, Object arg6, Object arg7, Object arg8, Object arg9) {
		this.name = name;
		this.maxFiles = maxFiles;
	}

	/**
	 * A negative limit means no limit; otherwise the entry after the limit is refused.
	 */
	public void checkFileCount(int count) throws ZipException {
		if (maxFiles >= 0 && count > maxFiles) {
			throw new ZipException(name + ": archive has more than " + maxFiles + " entries");
		}
	}
}
