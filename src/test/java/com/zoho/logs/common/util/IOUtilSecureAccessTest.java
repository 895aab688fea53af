package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilSecureAccessTest {

	record Key(String getKey, String getPath, String getDevPath) implements FileAccessVerifyRegistrar.FileAccessVerifyKey {
	}

	static class Registrar extends FileAccessVerifyRegistrar {
		static void register(FileAccessVerifyKey key) throws IOException {
			registerIfAbsent(new FileAccessVerifyKey[] { key });
		}
	}

	@Test
	void readsInsideTheRegisteredDirectoryAndRefusesAPathLeadingOutOfIt(@TempDir Path dir) throws IOException {
		Path allowed = Files.createDirectory(dir.resolve("allowed"));
		Files.writeString(allowed.resolve("in.txt"), "in");
		Files.writeString(dir.resolve("out.txt"), "out");
		Key key = new Key("TEST_" + dir, allowed.toString(), allowed.toString());
		Registrar.register(key);

		assertEquals("in", IOUtil.readFileAsStr(allowed.resolve("in.txt").toString(), key));
		assertThrows(AccessDeniedException.class, () -> IOUtil.readFileAsStr(allowed + "/../out.txt", key));
	}
}
