package com.zoho.logs.common.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormatAPITest {
	private static final List<String> HEADER = Arrays.asList("ip", "status");

	@Test
	void rendersARecordAsCsvAndBack() throws Exception {
		byte[] record = "{\"ip\":\"127.0.0.1\",\"status\":\"say \\\"hi\\\"\",\"other\":1}".getBytes(StandardCharsets.UTF_8);
		String csv = (String) FormatAPI.getDataFromJSON(record, FormatAPI.FORMAT.CSV, HEADER, null, "mylog");
		assertEquals("\"127.0.0.1\" \"say \"\"hi\"\"\" ", csv);

		JSONObject json = FormatAPI.getDataFromCSV(csv, HEADER, "mylog");
		assertEquals("127.0.0.1", json.getString("ip"));
		assertEquals("say \"hi\"", json.getString("status"));
	}

	@Test
	void putsAnUpperCaseHeaderFieldInItsOwnColumn() throws Exception {
		byte[] record = "{\"ID\":\"7\",\"ip\":\"127.0.0.1\",\"status\":\"200\"}".getBytes(StandardCharsets.UTF_8);
		String csv = (String) FormatAPI.getDataFromJSON(record, FormatAPI.FORMAT.CSV, Arrays.asList("ip", "ID", "status"), null, "mylog");
		assertEquals("\"127.0.0.1\" \"7\" \"200\" ", csv);
	}

	@Test
	void rendersARecordAsJson() throws Exception {
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("ip", "127.0.0.1");
		record.put("empty", "");
		record.put("status", 200);
		JSONObject json = (JSONObject) FormatAPI.getDataFromMap(record, FormatAPI.FORMAT.JSON, null, "mylog");
		assertEquals(200, json.getInt("status"));
		assertFalse(json.has("empty"));

		byte[] bytes = "{\"ip\":\"127.0.0.2\",\"status\":404}".getBytes(StandardCharsets.UTF_8);
		JSONArray records = (JSONArray) FormatAPI.getDataFromJSON(bytes, FormatAPI.FORMAT.JSON, HEADER, null, "mylog");
		assertEquals("127.0.0.2", records.getJSONObject(0).getString("ip"));
	}
}
