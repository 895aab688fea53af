package com.zoho.logs.common.format.transformations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.logs.common.format.message.JSONMessage;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.util.logging.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class TransformationTemplateTest {

	private static JSONMessage input() {
		return new JSONMessage(new JSONObject("{\"message\":\"user {0} pin {1,e}\",\"secret\":\"x\",\"level\":\"INFO\","
				+ "\"message_params\":[{\"index\":0,\"value\":\"bob\"},{\"index\":1,\"value\":\"1234\"}]}"));
	}

	@SuppressWarnings("unchecked")
	private static TransformationTemplate template(boolean isIndexing) {
		return TransformationTemplate.getNewTransformationTemplate().excludeKey("secret")
				.addTransformationFunction(TransformationFunction.NewMergeMessageTransformationFunction.getNewTransformationFunction(isIndexing), "message")
				.addTransformationFunction(TransformationFunction.RenameTransofrmationFunction.getNewTransformationFunction("severity"), "level");
	}

	@Test
	void mergesParamsRedactsRenamesAndExcludes() {
		JSONMessage output = new JSONMessage();
		template(true).transform(input(), output, false);
		assertEquals("user bob pin #REDACTED#", output.get("message"));
		assertEquals("INFO", output.get("severity"));
		assertFalse(output.has("level"));
		assertFalse(output.has("secret"));
		assertFalse(output.has("message_params"));
	}

	@Test
	void uiModeTagsRedactedArgumentsAndKeepsExcludedFieldsAside() {
		JSONMessage output = new JSONMessage();
		template(false).transform(input(), output, true);
		assertEquals("user bob pin [REDACT index=1]#REDACTED#[/REDACT]", output.get("message"));
		assertEquals("x", ((JSONObject) output.get("_custom_fields")).getString("secret"));
	}

	@Test
	void rateLimitedWarningIsWrittenOnceBesideTheClientsRateLimitedRecords() {
		List<String> records = new ArrayList<>();
		Logger logger = Logger.getLogger(TransformationFunction.class.getName());
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		LoggerUtil.logPerMinute(logger, Level.INFO, "client record", "client");
		JSONMessage input = new JSONMessage(new JSONObject("{\"message\":\"user {0\",\"message_params\":[{\"index\":0,\"value\":\"bob\"}]}"));
		template(true).transform(input, new JSONMessage(), false);
		assertEquals(List.of("client record", "Log Message Conrains non valid characters"), records);
	}
}
