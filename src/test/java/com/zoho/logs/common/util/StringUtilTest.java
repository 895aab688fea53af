package com.zoho.logs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void printsCountsAndSizesForPeople() {
		assertEquals("1.23 m", StringUtil.humanReadableNumber(1_234_567));
		assertEquals("-1.50 k", StringUtil.humanReadableNumber(-1_500));
		assertEquals("999", StringUtil.humanReadableNumber(999));
		assertEquals("1.50 KB", StringUtil.humanReadableByteCount(1536));
		assertEquals("512 B", SizeUtil.getBytesinReadableFormat(512));
		assertEquals("2.00 GB", SizeUtil.getBytesinReadableFormat(2L << 30));
	}

	@Test
	void aCountThatRoundsUpToAThousandMovesToTheNextUnit() {
		assertEquals("1.00 m", StringUtil.humanReadableNumber(999_999));
	}

	@Test
	void blankTextIsEmptyOrNullButNotEmpty() {
		assertTrue(StringUtil.isEmpty(null));
		assertFalse(StringUtil.isEmpty("  "));
		assertTrue(StringUtil.isEmptyOrNull("  "));
	}

	@Test
	void combinesItemsWithTheDelimiterBetweenThem() {
		assertEquals("a, b", StringUtil.combineStrings(", ", List.of("a", "b")));
		assertEquals("x-1", StringUtil.combineStrings("-", "x", 1));
	}
}
