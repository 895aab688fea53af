/*
 * Checks that extraction enforces the entry limit set through ZipUtil.setMaxFilesCount. An archive
 * of three files is rejected with ZipException at a limit of 2 and extracted normally at a limit
 * of 3.
 */
package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilExtractTest {

	@Test
	void refusesAnArchiveWithMoreEntriesThanTheFileCountLimit(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectory(dir.resolve("src"));
		for (int i = 0; i < 3; i++) {
			Files.writeString(src.resolve("f" + i), "x");
		}
		String zip = dir.resolve("a.zip").toString();
		ZipUtil.createZip(zip, src.toString());
		try {
			// The limit is passed as a byte array built by ByteUtil.getIntAsByteArray rather than
			// as an int.
			ZipUtil.setMaxFilesCount(ByteUtil.getIntAsByteArray(2));
			assertThrows(ZipException.class, () -> ZipUtil.extractZip(zip, dir.resolve("out2").toString()));
			ZipUtil.setMaxFilesCount(ByteUtil.getIntAsByteArray(3));
			ZipUtil.extractZip(zip, dir.resolve("out3").toString());
			assertTrue(Files.exists(dir.resolve("out3/src/f2")));
		} finally {
			// The limit is static state that later tests also see, so it is reset to 60000 even
			// when an assertion above fails.
			ZipUtil.setMaxFilesCount(ByteUtil.getIntAsByteArray(60000));
		}
	}
}
