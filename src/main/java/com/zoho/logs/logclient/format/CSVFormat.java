/*
 * Builds space-separated, double-quoted CSV text from log messages, one value slot per header
 * field. init picks the header list and may write a header row. For each message, startOfMessage
 * blanks the slots and handleField fills them; list-like fields such as params and headers are
 * flattened to name=value& text first. endOfMessage appends the row, and getData returns the
 * accumulated text once all rows are done.
 */
package com.zoho.logs.logclient.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.manager.format.DataManipulator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSVFormat is used for creating CSV based Objects
 */
public class CSVFormat implements FormatInterface {
	private static final Logger LOGGER = Logger.getLogger(CSVFormat.class.getName());

	private static Map	messageHeaderMap			= new HashMap(10);

	private StringBuilder	csvBuilder				= null;
	private String	dataInCSVFormat			= null;

	/**
	 * Ordered column names; a field's position here picks its slot in headerValueList.
	 */
	private List<String>	headerFieldList			= null;
	/**
	 * One value per column for the current message, reused across messages and blanked by
	 * startOfMessage.
	 */
	private String[]	headerValueList;

	@Override
	public void init(MessageContext context){
		csvBuilder = new StringBuilder();
		headerFieldList = context.getHeader();
		if(headerFieldList == null) {
			// The context header is null on this path, so getHeaderFieldList returns the
			// predefined list for the log type.
			headerFieldList = getHeaderFieldList(context, context.getPredefinedLogTypeName());
		}
		headerValueList = new String[headerFieldList.size()];

		// Only the first record gets the header row, so joined output holds it once.
		if(context.isHeaderNeeded() && context.isFirstRecord()) {
			constructHeader();
		}
	}
	
	private static List<String> getHeaderFieldList(MessageContext context, String logTypeName) {
		List<String> customizedHeader = context.getHeader();
		if(customizedHeader == null) {
			return LogTypes.getHeaderList(logTypeName);
		}

		if(context.isHeaderIncluded()) {
			return customizedHeader;
		}
		return StringUtil.negateList(LogTypes.getHeaderList(logTypeName), customizedHeader);
	}

	/**
	 * Writes upper-cased quoted names joined by single spaces, e.g. ["time","level"] gives "TIME"
	 * "LEVEL" and a newline.
	 */
	private void constructHeader() {
		int size = headerFieldList.size();

		for( int i = 0 ; i < size ; i++ ) {
			csvBuilder.append("\"").append(headerFieldList.get(i).toUpperCase()).append("\"");

			if( i != size - 1 ) {
				csvBuilder.append(" ");
			}
		}

		csvBuilder.append("\n");

		LOGGER.log(Level.FINER, "constructed Header is {0}", csvBuilder);
	}
	
	@Override
	public void startOfMessage(MessageContext context){
		// Clearing every slot stops fields missing from this message from carrying over the
		// previous message's values.
		Arrays.fill(headerValueList, "");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleField(MessageContext context, String fieldName, Object val) throws Exception {
		DataManipulator manipulator = context.getManipulator();
		StringBuilder buildField = new StringBuilder();
		String logTypeName = context.getPredefinedLogTypeName();

		// Access params may come as a JSONArray or as a raw query string, e.g. "a=1&b" becomes
		// a=1&b= via getParamsJSONArr.
		if("params".equals(fieldName) && logTypeName != null && (logTypeName.equals("access") || logTypeName.equals("awsaccess"))) {
			JSONArray paramsJSONArr    = null;

			if( val instanceof JSONArray ) {
				paramsJSONArr = (JSONArray)val;
			}
			else if( val instanceof String ) {
				paramsJSONArr = getParamsJSONArr((String) val);
			}

			if(manipulator == null){
				for(int i = 0; i < paramsJSONArr.length(); i++){
					JSONObject param = (JSONObject) paramsJSONArr.get(i);
					if(param.has("param_name")){
						buildField.append(param.get("param_name")).append("=");
					}
					if(param.has("param_value")){
						buildField.append(param.get("param_value")).append("&");
					}
				}
			} else{
				manipulator.whiteListParam(buildField, paramsJSONArr);
			}
		}else if("headers".equals(fieldName) && logTypeName != null && (logTypeName.equals("access"))){
			JSONArray headersJSONArr = null;

			if( val instanceof JSONArray ) {
				headersJSONArr = (JSONArray)val;
			}
			else {
				headersJSONArr= new JSONArray(val);
			}

			for(int i = 0; i < headersJSONArr.length(); i++){
				JSONObject header = (JSONObject) headersJSONArr.get(i);
				if(header.has("name")){
					buildField.append(header.get("name")).append("=");
				}
				if(header.has("value")){
					buildField.append(header.get("value")).append("&");
				}
			}
		}else if(("request_headers".equals(fieldName) || "response_headers".equals(fieldName)) && logTypeName != null){
			JSONArray headersJSONArr = null;

			if( val instanceof JSONArray ) {
				headersJSONArr = (JSONArray)val;
			}
			else {
				headersJSONArr= new JSONArray(val);
			}

			for(int i = 0; i < headersJSONArr.length(); i++){
				JSONObject header = (JSONObject) headersJSONArr.get(i);
				if(header.has("name")){
					buildField.append(header.get("name")).append("=");
				}
				if(header.has("value")){
					buildField.append(header.get("value")).append("&");
				}
			}
		}else if(fieldName.equals("message") && ("application".equals(logTypeName) || "javaapplication".equals(logTypeName))){
			// With message_params and a manipulator, the manipulator merges them into the message
			// text; otherwise the raw value is used. The trailing space is cut later like the &
			// separator.
			if(manipulator != null && context.getMsgAsJson() != null && context.getMsgAsJson().has("message_params")) {
				manipulator.mergeMessageParam(buildField, (String) val, context.getMsgAsJson().getJSONArray("message_params"));
			} else {
				buildField.append(val);
				buildField.append(" ");
			}
		} else {
			if(manipulator != null) {
				val = manipulator.encodeData(fieldName, val);
			}
			String newValue = val.toString();
			// Quotes are doubled so a value can sit inside "..." and be read back with CsvReader's
			// doubled escape mode, as processCSVMessage does.
			newValue = newValue.replaceAll("\"", "\"\"");
			// The slot comes from two lookups, the exact name and its upper-case form. When only
			// one matches, the other gives -1 and sum+1 is the matching position; -2 means no
			// column, so the value is dropped. E.g. header ["time","level"], field "level":
			// upper-case lookup -1, index 1, sum 0, slot 1.
			int upperCaseCheck = fieldName.equals(fieldName.toUpperCase()) ? -1 : headerFieldList.indexOf(fieldName.toUpperCase());
			int index = headerFieldList.indexOf(fieldName);
			int sum = index+upperCaseCheck;
			if(sum != -2){
				headerValueList[sum+1] = newValue;
			}
		}

		if(buildField != null && buildField.length() > 0){
			String tmp = buildField.toString();
			// Drops the last character, the trailing & or space added by the branches above.
			tmp = tmp.substring(0, tmp.length() - 1);
			tmp = tmp.replaceAll("\"", "\"\"");
			int upperCaseCheck = fieldName.equals(fieldName.toUpperCase()) ? -1 : headerFieldList.indexOf(fieldName.toUpperCase());
			int index = headerFieldList.indexOf(fieldName);
			int sum = index+upperCaseCheck;
			if(sum != -2){
				headerValueList[sum+1] = tmp;
			}
		}
	}

	private JSONArray getParamsJSONArr( String paramsStr) {

		JSONArray params = new JSONArray();
		String[] paramsList = paramsStr.split("&");
		for (int i = 0; i < paramsList.length; i++) {
			// Limit 2 keeps later '=' in the value: "c=x=y" gives name c, value x=y; a part with
			// no '=' gets an empty value.
			String[] paramsData = paramsList[i].split("=", 2);
			if (paramsData.length >= 1){
				JSONObject param = new JSONObject();
				param.put("param_name", paramsData[0]);

				String paramValue = (paramsData.length == 1)?"":paramsData[1];
				param.put("param_value", paramValue);
				params.put(param);
			}
		}
		return params;
	}

	@Override
	public void endOfMessage(MessageContext context, boolean includeEOL) {
		// With custom fields, the last column's slot is not written; the custom-field JSON text is
		// written in its place.
		int headerValueSize = context.getCustomFields() != null ? headerValueList.length-1 : headerValueList.length;
		StringBuilder valueBuilder = new StringBuilder();
		for(int i=0;i<headerValueSize;i++){
			valueBuilder.append("\"").append(headerValueList[i]).append("\" ");
		}
		if(context.getCustomFields() != null){
			// message_params is removed so it is not written a second time among the custom
			// fields.
			context.getCustomFields().remove("message_params");
			valueBuilder.append("\"").append(context.getCustomFields().toString().replaceAll("\"", "\"\"")).append("\" ");
		}
		if (includeEOL) {
			// Each value is followed by a space; with includeEOL the row ends with the quoted
			// -#-EOL-#- marker and a newline.
			csvBuilder.append(valueBuilder.toString()).append("\"-#-EOL-#-\"\n");
		}
		else {
			csvBuilder.append(valueBuilder.toString());
		}
	}

	@Override
	public Object getData(MessageContext context) {
		if(dataInCSVFormat == null) {
			dataInCSVFormat = csvBuilder.toString();
			// The builder is dropped after the first call, so getData must come after the last
			// endOfMessage; later calls return the cached string.
			csvBuilder = null;
		}
		LOGGER.log(Level.FINER,"dataInCSV {0}", dataInCSVFormat);
		return dataInCSVFormat;
	}

	@Override
	public void handleManipulatorPost(MessageContext context) throws Exception {
		final DataManipulator manipulator = context.getManipulator();
		// Needs a manipulator in the context; the FormatAPI callers invoke this only when one is
		// set.
		manipulator.handlePostFormattingManipulation(context, this);
	}

	@Override
	public void handleManipulatorPre(MessageContext context) throws Exception {
		final DataManipulator manipulator = context.getManipulator();
		manipulator.handlePreFormattingManipulation(context);
	}

	public static FormatFactory getFactory(){
		// Each getInstance yields a new CSVFormat, since an instance holds the builder and slots
		// of one conversion.
		return CSVFormat::new;
	}
}
