/*
 * Round-trips data through ZipUtil in two ways. A directory tree is zipped and extracted with its
 * file content and empty subdirectory intact. A byte block is compressed in both "fast" and "high"
 * modes and decompressed again given its original length.
 */
package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.common.exception.LogException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

	@Test
	void zipsADirectoryTreeAndExtractsItBack(@TempDir Path dir) throws Exception {
		// getParent() of logs/empty yields logs, so the source tree holds an empty directory that
		// must still exist after extraction.
		Path src = Files.createDirectories(dir.resolve("logs/empty")).getParent();
		Files.writeString(src.resolve("a.log"), "line 1\nline 2\n");
		String zip = dir.resolve("logs.zip").toString();
		ZipUtil.createZip(zip, src.toString());
		// Extraction keeps the source directory's own name, so the file lands under out/logs
		// rather than directly in out.
		ZipUtil.extractZip(zip, dir.resolve("out").toString());
		assertEquals("line 1\nline 2\n", Files.readString(dir.resolve("out/logs/a.log")));
		assertTrue(Files.isDirectory(dir.resolve("out/logs/empty")));
		// Zipping a source path that does not exist is reported as LogException.
		assertThrows(LogException.class, () -> ZipUtil.createZip(zip, dir.resolve("missing").toString()));
	}

	@Test
	void lz4BlocksComeBackWithTheOriginalLength() {
		// The text is 41 characters repeated 20 times, giving 820 highly redundant bytes, so both
		// compressed blocks must come out shorter than the input.
		byte[] data = "abcabcabcabcabcabcabcabcabcabc-log-record".repeat(20).getBytes(StandardCharsets.UTF_8);
		byte[] fast = ZipUtil.compressData("fast", data, 0, data.length);
		byte[] high = ZipUtil.compressData("high", data, 0, data.length);
		assertTrue(fast.length < data.length && high.length < data.length);
		// The expected length is passed to decompress, and the output must match the input byte
		// for byte.
		assertArrayEquals(data, ZipUtil.decompress(fast, data.length));
		assertArrayEquals(data, ZipUtil.decompress(high, data.length));
	}
}
