/*
 * Builds one JSONObject per document, one field at a time. handleField drops fields missing from
 * the include list held by the context's IndexDataManipulator. For application and javaapplication
 * logs it merges message_params into the message pattern, and for access logs it strips empty
 * param_name and param_value entries before storing the field. jsonObject is inherited,
 * getNewInstance supplies an empty JSONObject, and getFactory hands out new instances.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * Converts the message in JSON to JSONObject which is suitable for ElasticSearch
 * 
 */
public class ESJSONFormat extends JSONFormat {

	private static final Logger LOGGER = Logger
			.getLogger(ESJSONFormat.class.getName());

	@Override
	protected JSONObject getNewInstance() {
		return new JSONObject();
	}

	@Override
	public void handleField(MessageContext context, String key, Object val)
			throws Exception {
		// The cast requires the context's manipulator to be an IndexDataManipulator; any other
		// type throws ClassCastException.
		IndexDataManipulator manipulator = (IndexDataManipulator) context
				.getManipulator();
		List<String> indexIncludeFieldsList = manipulator.getIncludeFieldsList();
		String logTypeName = context.getPredefinedLogTypeName();
		
		// _zl_filename and _zl_doc_no pass whatever the include list holds; any other key is
		// skipped only when the list is non-empty and lacks it.
		if (!isIndexSpecificFieldName(key)
				&& isIndexingNotNeededForField(indexIncludeFieldsList, key)) {
			return;
		}
		if (key.equals("message")
				&& context.getMsgAsJson() != null
				&& context.getMsgAsJson().has("message_params")
				&& logTypeName != null
				&& (logTypeName.equals("application") || logTypeName
						.equals("javaapplication"))) {
			LogRecordManipulator lrm = new LogRecordManipulator();
			JSONArray messageParams = context.getMsgAsJson().getJSONArray(
					"message_params");
			// Each entry's index picks its slot, so an index outside 0..length-1 throws, and
			// entries without value leave null slots; for example, entries with indexes 1 and 0
			// fill params[1] and params[0].
			Object[] params = new Object[messageParams.length()];

			for (int i = 0; i < messageParams.length(); i++) {
				if(messageParams.getJSONObject(i).has("value")) {
					Object param = messageParams.getJSONObject(i).get("value");
					params[messageParams.getJSONObject(i).getInt("index")] = param;
				}
			}
			lrm.applyPattern((String) val);
			String message = lrm.format(params);
			jsonObject.put("message", message);
			// Returning here stores only the formatted text, never the raw pattern in val.
			return;
		}
		if (key.equals("params") && context.getMsgAsJson() != null
				&& logTypeName != null && logTypeName.equals("access")) {

			// Empty names and values are removed from the JSON objects inside the context's
			// message; each element must be a JSONObject and each present value a String, or the
			// casts throw.
			JSONArray paramsArray = context.getMsgAsJson().getJSONArray("params");

			for (Object param : paramsArray) {

				JSONObject paramJSON = (JSONObject) param;

				Object paramName = paramJSON.opt("param_name");
				if (paramName != null && ((String) paramName).isEmpty()) {
					paramJSON.remove("param_name");
				}

				Object paramValue = paramJSON.opt("param_value");
				if (paramValue != null && ((String) paramValue).isEmpty()) {
					paramJSON.remove("param_value");
				}

			}

		}

		jsonObject.put(key, val);
	}

	/**
	 * An empty list means every field is indexed; with list [level], key host gives true and is
	 * skipped.
	 */
	private boolean isIndexingNotNeededForField(
			List<String> indexIncludeFieldsList, String key) {
		return !indexIncludeFieldsList.isEmpty()
				&& !indexIncludeFieldsList.contains(key);
	}

	private boolean isIndexSpecificFieldName(String key) {
		return key.equalsIgnoreCase("_zl_filename")
				|| key.equalsIgnoreCase("_zl_doc_no");
	}

	public static FormatFactory getFactory() {

		return new FormatFactory() {

			@Override
			public FormatInterface getInstance() {

				return new ESJSONFormat();
			}
		};
	}
}
