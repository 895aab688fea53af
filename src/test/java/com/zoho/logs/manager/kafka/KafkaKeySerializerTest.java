/*
 * Serializing a MessageKey built from key JSON and ids must give the same bytes as toBytes on one
 * built field by field with "*" in its two string fields.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class KafkaKeySerializerTest {

	@Test
	void keyFromKeyJSONIsWrittenInTheByteLayout() throws Exception {
		JSONObject keyJSON = new JSONObject().put("_zl_unique_id", "u-1");
		byte[] written = new KafkaKeySerializer().serialize("t", new MessageKey(keyJSON, "101", 11L, 2L, 1, 3));
		// The two constructors take the same values in different orders: org 101, 2, 1, 3 and
		// service 11 here.
		MessageKey fromFields = new MessageKey(101L, 2L, (short) 1, (short) 3, 11L, "*", "*", new JSONObject().put("_zl_unique_id", "u-1"));
		assertArrayEquals(fromFields.toBytes(), written);
	}
}
