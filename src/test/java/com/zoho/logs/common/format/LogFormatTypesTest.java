package com.zoho.logs.common.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

import org.junit.jupiter.api.Test;

class LogFormatTypesTest {

	@Test
	void maskingHashesObfuscatesAndRedactsArguments() {
		MaskingManipulator masking = new MaskingManipulator();
		masking.applyPattern("user {0,#} card {1,x} pin {2,e} id {3,x}");
		String text = masking.format(new Object[] { "bob", "4111222233334444", "1234", "abc" });
		String hash = LogFormatTypes.generateHash("bob");
		assertTrue(hash.matches("[0-9a-f]{64}"), hash);
		assertEquals("user " + hash + " card 411XXXXXXXXXX444 pin #REDACTED# id XXXXXX", text);
	}

	@Test
	void agentFormatKeepsEncryptedArgumentsAndPrettyPrintsJson() {
		ExtendedMessageFormat format = new ExtendedMessageFormat("{0,e} {1,x} {2,json,2}", LogFormatTypes.getFormatMap());
		String text = format.format(new Object[] { "secret", "abcdefgh", "{\"a\":1}" });
		assertEquals("secret aXXXXXXh {\n  \"a\": 1\n}", text);
	}
}
