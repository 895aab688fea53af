// Stand-in for the security library's zip reader, which no registry serves: reads entries through a
// ZipInputStream and stops with a ZipException once the entries exceed the rule's file count.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper {

	private final ZipInputStream stream;
	private final ZipSanitizerRule rule;
	private int entries;

	public ZipInputStreamWrapper(InputStream in, ZipSanitizerRule rule) {
		this.stream = new ZipInputStream(in);
		this.rule = rule;
	}

	public ZipEntry getNextEntry() throws IOException {
		ZipEntry entry = stream.getNextEntry();
		if (entry != null) {
			rule.checkFileCount(++entries);
		}
		return entry;
	}

	/**
	 * Reads the current entry's data.
	 */
	public ZipInputStream getStream() {
		return stream;
	}

	public void close() throws IOException {
		stream.close();
	}
}
