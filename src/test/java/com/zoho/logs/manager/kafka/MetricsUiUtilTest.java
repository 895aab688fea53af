/*
 * Feeding the same totals twice into one response must add field by field while keeping fractions.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricsUiUtilTest {

	@Test
	void consolidatedTotalsKeepFractionalRates() {
		String total = "{\"total\":{\"keys\":[\"COUNT\"],\"COUNT\":{\"count\":3,\"meanRate\":0.5,\"oneMinuteRate\":0.25,\"fiveMinuteRate\":1.5,\"fifteenMinuteRate\":2.75}}}";
		JSONObject response = new JSONObject();
		MetricsUiUtil.consolidateOverallJson(new JSONObject(total), response);
		MetricsUiUtil.consolidateOverallJson(new JSONObject(total), response);
		JSONObject count = response.getJSONObject("total").getJSONObject("COUNT");
		// Each field doubles: count 3+3=6, meanRate 0.5+0.5=1.0, 0.25→0.5, 1.5→3.0 and 2.75→5.5,
		// so no rate is truncated to a whole number.
		assertEquals(6, count.getLong("count"));
		assertEquals(1.0, count.getDouble("meanRate"));
		assertEquals(0.5, count.getDouble("oneMinuteRate"));
		assertEquals(3.0, count.getDouble("fiveMinuteRate"));
		assertEquals(5.5, count.getDouble("fifteenMinuteRate"));
	}
}
