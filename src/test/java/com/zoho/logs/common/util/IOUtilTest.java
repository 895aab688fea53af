package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilTest {

	@Test
	void writesReadsAndCleansFiles(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a/b/list.txt").toFile();
		IOUtil.createDirAndWriteFile(file, "# comment\none\n  # kept\n");
		IOUtil.createDirAndWriteFile(file, true, "two\n");
		assertEquals(List.of("one", "  # kept", "two"), IOUtil.readFileAsList(file));
		assertEquals("x/" + System.getProperty("user.home"), IOUtil.replaceUserHome("x/${user.home}"));

		for (String day : new String[] { "20181001", "20181005", "20181010" }) {
			Files.createDirectories(dir.resolve("days/" + day + "/sub"));
		}
		IOUtil.deleteDirLessthanGivenNum(dir.resolve("days").toFile(), 20181005);
		assertEquals(List.of("20181010"), List.of(dir.resolve("days").toFile().list()));
		assertTrue(IOUtil.deleteDir(dir.resolve("a").toFile()));
		assertFalse(Files.exists(dir.resolve("a")));
	}

	@Test
	void parsesYamlIntoMapsThatCanBeMadeImmutable(@TempDir Path dir) throws Exception {
		Path yaml = Files.writeString(dir.resolve("conf.yaml"), "base: &b {port: 514}\nwriters:\n  - name: kafka\n    <<: *b\n");
		Map<String, Object> conf = IOUtil.parseYAML(yaml.toString(), true);
		Map<String, Object> writer = ((List<Map<String, Object>>) conf.get("writers")).get(0);
		assertEquals(514, writer.get("port"));
		assertThrows(UnsupportedOperationException.class, () -> writer.put("port", 1));
		assertEquals(Map.of(), IOUtil.parseYAML(Files.writeString(dir.resolve("empty.yaml"), "").toString()));
		Path bomb = Files.writeString(dir.resolve("bomb.yaml"), "a: &a [x, x]\nb: &b [*a, *a]\nc: [*b, *b]\n");
		assertThrows(Exception.class, () -> IOUtil.parseYAML(bomb.toString(), 2));
	}
}
