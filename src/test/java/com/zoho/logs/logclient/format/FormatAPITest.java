/*
 * Checks FormatAPI's CSV output: each value is quoted and followed by a space. The column order
 * comes from the header list given, or else from the log type's own columns.
 */
package com.zoho.logs.logclient.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormatAPITest {

	@Test
	void putsAnUpperCaseHeaderFieldInItsOwnColumn() throws Exception {
		byte[] record = "{\"ID\":\"7\",\"ip\":\"127.0.0.1\",\"status\":\"200\"}".getBytes(StandardCharsets.UTF_8);
		// The header "ID" is matched in its upper-case form, so 7 lands in the second column,
		// between ip and status.
		String csv = (String) FormatAPI.getDataFromJSON(record, FormatAPI.FORMAT.CSV, Arrays.asList("ip", "ID", "status"), null, "mylog");
		assertEquals("\"127.0.0.1\" \"7\" \"200\" ", csv);
	}

	@Test
	void rendersAMapAsCsvInTheColumnsOfItsLogType() throws Exception {
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("gc_count", 3);
		record.put("gc_type", "young");
		String csv = (String) FormatAPI.getDataFromMap(record, FormatAPI.FORMAT.CSV, null, "gc");
		// With no header list, log type "gc" sets the order: nine columns, with gc_type second and
		// gc_count third and empty quotes for absent fields, then a quoted end marker and a
		// newline.
		assertEquals("\"\" \"young\" \"3\" \"\" \"\" \"\" \"\" \"\" \"\" \"-#-EOL-#-\"\n", csv);
	}
}
