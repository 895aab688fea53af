/*
 * Builds log records as JSON, one JSONObject per record, and delivers them to the sink that init
 * finds in the MessageContext. Callers run init once, then for each record call startOfMessage,
 * any number of handleField calls, and endOfMessage. With an OutputStream collector, each record
 * is written when it ends, with commas between records. Otherwise multi-message runs collect
 * records in a JSONArray, and a single-message run keeps only the current object. getData returns
 * that array or object, and the two manipulator hooks hand the context, and for the post hook this
 * formatter, to the context's DataManipulator.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONFormat implements FormatInterface {
	private static final Logger LOGGER = Logger.getLogger(JSONFormat.class.getName());
	
	/**
	 * Holds the record being built. startOfMessage replaces it each time, so it only ever holds
	 * the latest record.
	 */
	protected JSONObject jsonObject = null;
	private JSONArray dataInJSONFormat;
	private OutputStream oStream;
	
	public JSONObject getJSONObject() {
		return jsonObject;
	}
	
	/**
	 * Overriding this changes the kind of object every record is built into. The default one
	 * checks keys with JSONKeyValidator.
	 */
	protected JSONObject getNewInstance() {
		return new JSONObject(JSONKeyValidator.INSTANCE);
	}

	@Override
	public void startOfMessage(MessageContext context) throws Exception {
		jsonObject = getNewInstance();
		// A separator goes before every record except the first, so three records stream as
		// r1,r2,r3; no enclosing brackets are written here. The context flag is cleared even when
		// there is no stream, so the first record is counted once per context.
		if(oStream != null && ! context.isFirstRecord()) {
			oStream.write(",".getBytes());
		} else {
			context.setFirstRecord(false);
		}
	}

	@Override
	public void endOfMessage(MessageContext context, boolean includeEOL) throws Exception {
		LOGGER.log(Level.FINER, "Data is {0}", jsonObject);
		// With no stream and no multi-message mode, nothing is stored. The record can then be read
		// only through jsonObject, until the next startOfMessage replaces it.
		if(oStream != null) {
			oStream.write(jsonObject.toByteArray());
			oStream.flush();
		} else {
			if(context.isMultiMessage()) {
				dataInJSONFormat.put(jsonObject);
			}
		}
	}

	@Override
	public void init(MessageContext context) {
		// The collector must be an OutputStream or a JSONArray, because any other type fails the
		// cast. A supplied JSONArray is only filled when the context is multi-message.
		Object resultCollector = context.getResultCollector();
		if(resultCollector != null) {
			if(resultCollector instanceof OutputStream) {
				oStream = (OutputStream) resultCollector;
			} else {
				dataInJSONFormat = (JSONArray) resultCollector;
			}
		} else if(context.isMultiMessage()) {
			dataInJSONFormat = new JSONArray();
		}
	}

	@Override
	public void handleField(MessageContext context, String fieldName, Object val) throws Exception {
		final String preDefinedLogTypeName = context.getPredefinedLogTypeName();
		// Empty strings are dropped, so the record gets no key for them. Non-string values, null
		// included, carry on.
		if (!isValidValue(val)) {
			return;
		}
		if (preDefinedLogTypeName == null) {
			jsonObject.put(fieldName, val);
		} else if ("params".equalsIgnoreCase(fieldName) && (preDefinedLogTypeName.equals("access") || preDefinedLogTypeName.equals("awsaccess"))) {
			JSONArray params= null;
			if (val instanceof JSONArray) {
					params = (JSONArray) val;
			} else if (val instanceof java.lang.String) {
				params = getParamsJSONArr((String) val);
			}
			
			// For UI use, each entry's keys are renamed to paramName and paramValue. The params
			// key is only set when at least one entry exists.
			if(context.isUIPurpose()) {
				JSONArray paramsArr = new JSONArray();
				for(int i=0;i<params.length();i++) {
					JSONObject param = params.getJSONObject(i);
					JSONObject uiParam = new JSONObject();
					uiParam.put("paramName", param.get("param_name"));
					try {
						if (param.has("param_value")) {
							uiParam.put("paramValue", param.get("param_value"));
						}
					} catch (Exception ex) {
						LOGGER.log(Level.FINER,"Exception while decoding string {0} {1}",new Object[] {param.get("param_value"), ex});
						uiParam.put("paramValue", param.get("param_value"));
						//if exception is thrown will try add the actual value alone.
					}
					paramsArr.put(uiParam);
				}
				if(paramsArr.length() > 0) {
					jsonObject.put("params", paramsArr);
				}				
			} else {
				jsonObject.put("params", params);
			}
		} else {
			jsonObject.put(fieldName, val);
		}
		
	}
	
	private boolean isValidValue(Object val) {
		return !(val instanceof String) || (StringUtil.isNotEmpty((String) val));
	}
	
	/**
	 * Splits on '&', then on the first '=' only. For example, "a=1&b&c=x=y" gives a with value 1,
	 * b with value "" and c with value "x=y".
	 */
	private JSONArray getParamsJSONArr(final String paramsStr) {
		JSONArray params = new JSONArray();
		String[] paramsList = paramsStr.split("&");
		for (int i = 0; i < paramsList.length; i++) {
			String[] paramsData = paramsList[i].split("=", 2);
			if (paramsData.length >= 1) {
				JSONObject param = new JSONObject();
				param.put("param_name", paramsData[0]);
				String paramValue = (paramsData.length == 1) ? "" : paramsData[1];
				param.put("param_value", paramValue);
				params.put(param);
			}
		}
		return params;
	}

	@Override
	public Object getData(MessageContext context) {
		// Multi-message runs get the collected array, and all other runs get the last record
		// built.
		return context.isMultiMessage() ? dataInJSONFormat : this.jsonObject;
	}
	
	@Override
	public void handleManipulatorPost(MessageContext context) throws Exception {
		DataManipulator manipulator = context.getManipulator();
		manipulator.handlePostFormattingManipulation(context, this);
	}
	@Override
	public void handleManipulatorPre(MessageContext context) throws Exception {
		DataManipulator manipulator = context.getManipulator();
		manipulator.handlePreFormattingManipulation(context);
	}
	
	/**
	 * The factory builds a fresh formatter on each call. This matters because each instance holds
	 * the current record and its sink.
	 */
	public static FormatFactory getFactory() {
	      return JSONFormat::new;
	   }
}
