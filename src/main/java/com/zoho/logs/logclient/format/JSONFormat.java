/*
 * Builds one JSON object per log message from field callbacks and sends it to one of three places:
 * an output stream, as comma-separated objects; a shared JSONArray when several messages are
 * collected; or the single result returned by getData. The caller runs init once, then for each
 * message startOfMessage, any number of handleField calls and endOfMessage. The JSON object, the
 * chosen sink and the first-record flag kept on MessageContext are the state shared across those
 * calls. For the access and awsaccess log types, a "params" field is turned into an array of
 * name/value objects, renamed for UI use when that flag is set.
 */
package com.zoho.logs.logclient.format;

import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.format.DataManipulator;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONFormat implements FormatInterface {
	private static final Logger LOGGER = Logger.getLogger(JSONFormat.class.getName());
	/**
	 * Record under construction; startOfMessage replaces it for each message, and in
	 * single-message mode getData returns it unchanged.
	 */
	protected JSONObject jsonObject			=	null;
	/**
	 * Collects finished records when no stream is given and the context is multi-message; either
	 * supplied by the caller or created in init.
	 */
	private JSONArray dataInJSONFormat;
	private OutputStream oStream;
		

	public JSONObject getJSONObject() {
		return jsonObject;
	}
	
	/**
	 * Called by startOfMessage for every message; the default object is built with
	 * JSONKeyValidator.INSTANCE.
	 */
	protected JSONObject getNewInstance() {
		return new JSONObject(JSONKeyValidator.INSTANCE);
	}
	
	@Override
	public void startOfMessage(MessageContext context) throws Exception {
		jsonObject	=	getNewInstance();
		// Writes a separator before every streamed record except the first, so records a, b and c
		// come out as a,b,c; the flag lives on the context, so one context must span the whole
		// stream.
		if(oStream!=null && !context.isFirstRecord()) {
			oStream.write(",".getBytes());
		}else {
			context.setFirstRecord(false);
		}
	}

	@Override
	public void endOfMessage(MessageContext context, boolean includeEOL) throws Exception {
		LOGGER.log(Level.FINER, "Data is {0}", jsonObject);
		// A streamed record is written and flushed at once; without a stream, only multi-message
		// mode appends it to the array, and single mode leaves it in jsonObject for getData.
		if(oStream!=null){
			oStream.write(jsonObject.toByteArray());
			oStream.flush();
		}else {
			if(context.isMultiMessage()) {
				dataInJSONFormat.put(jsonObject);
			}
		}
	}

	@Override
	public void init(MessageContext context) {
		Object resultCollector = context.getResultCollector();
		if(resultCollector!=null) {
			// A non-null collector must be an OutputStream or a JSONArray; any other type fails
			// the cast.
			if(resultCollector instanceof OutputStream) {
				oStream = (OutputStream) resultCollector;
			}else {
				dataInJSONFormat	=	(JSONArray)resultCollector;
			}
		}else if(context.isMultiMessage()) {
			dataInJSONFormat = new JSONArray();
		}
	}
	
	@Override
	public void handleField(MessageContext context, String fieldName, Object val) {
		String preDefinedLogTypeName = context.getPredefinedLogTypeName();
		// Empty or null strings are dropped so they never become keys in the record.
		if(!isValidValue(val)) {
			return;
		}
		if(preDefinedLogTypeName == null) {
			jsonObject.put(fieldName, val);
		}
		else {
			// Only a "params" field (any case) of the access or awsaccess types gets reshaped;
			// other fields and log types are stored as given.
			if("params".equalsIgnoreCase(fieldName) && (preDefinedLogTypeName.equals("access") || preDefinedLogTypeName.equals("awsaccess"))){
				JSONArray params = null;
				if(val instanceof JSONArray) {
					params = (JSONArray) val;
				}else if(val instanceof String) {
					params = getParamsJSONArr((String)val);
				}
				// For UI use each entry is rebuilt with paramName/paramValue keys, and an empty
				// result adds no "params" key at all.
				if(context.isUIPurpose()) {
					JSONArray paramsArr = new JSONArray();
					for (int i = 0; i < params.length(); i++) {
						JSONObject param = params.getJSONObject(i);
						JSONObject uiParam = new JSONObject();
						uiParam.put("paramName",param.get("param_name"));
						try {
							if(param.has("param_value")) {
								uiParam.put("paramValue",param.get("param_value"));
							}
						}catch(Exception ex) {
							LOGGER.log(Level.FINER, "Exception while decoding string {0} {1}",
									new Object[] { param.get("param_value"), ex});
							uiParam.put("paramValue",param.get("param_value"));
						}
						paramsArr.put(uiParam);
					}
					if(paramsArr.length()>0) {
						jsonObject.put("params", paramsArr);
					}
				}else {
					jsonObject.put("params", params);
				}
			}else {
				jsonObject.put(fieldName, val);
			}
		}
	}

	private boolean isValidValue(Object val) {
		return !(val instanceof String) || StringUtil.isNotEmptyOrNull((String)val);
	}
	
	/**
	 * Splits a query string on '&' and each pair on the first '=' only, so "a=1&b&c=x=y" gives
	 * a=1, b with an empty value, and c=x=y.
	 */
	private JSONArray getParamsJSONArr(String paramsStr){
	    JSONArray params = new JSONArray();
	    String []paramsList = paramsStr.split("&");
	    for(int i=0;i<paramsList.length;i++)
	    {
	        String []paramsData = paramsList[i].split("=",2);
	        if(paramsData.length>=1)
	        {
	            JSONObject param = new JSONObject();
	            param.put("param_name", paramsData[0]);
	            String paramValue = paramsData.length == 1 ? "" : paramsData[1];
	            param.put("param_value", paramValue);
	            params.put(param);
	        }
	    }
	    return params;
	}

	@Override
	public Object getData(MessageContext context) {
		return context.isMultiMessage() ? dataInJSONFormat : jsonObject;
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
	
	public static FormatFactory getFactory() {
		return JSONFormat::new;
	}
}
