package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LogsNamedRegexPatternTest {

	@Test
	void capturesNamedGroupsOfTheFirstMatch() {
		LogsNamedRegexPattern pattern = LogsNamedRegexPattern.compile("(?<user>\\w+)@(?<host>[\\w.]+)(:(?<port>\\d+))?");
		Map<String, Object> captures = pattern.captures("mail a@b.org and c@d.net");
		assertEquals(Map.of("user", "a", "host", "b.org"), Map.of("user", captures.get("user"), "host", captures.get("host")));
		assertNull(captures.get("port"));
		assertEquals(1, pattern.captures(1, "x@y").size());
		assertNull(pattern.captures("no address"));
	}

	@Test
	void stopsARunawayMatchAfterTheTimeout() {
		LogsNamedRegexPattern pattern = LogsNamedRegexPattern.compile("(?<all>((a+)+)+b)");
		RuntimeLogException e = assertThrows(RuntimeLogException.class, () -> pattern.captures("a".repeat(40) + "c", 50));
		assertEquals(LogException.LogErrorCodes.REGEX_TIMEOUT, e.getErrorCode());
	}
}
