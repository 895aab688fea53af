/*
 * Turns each record into a line of space-separated, double-quoted CSV values, with an optional
 * uppercased header line first. init fixes the header and a matching array of value slots.
 * startOfMessage clears the slots, and handleField fills the slot whose header name matches the
 * field, first flattening params, header and message values into name=value& text. endOfMessage
 * writes the slots out. All text builds up in one StringBuilder until getData turns it into a
 * string, so every write must come before getData.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.common.util.StringUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVFormat implements FormatInterface {
  private static final Logger LOGGER = Logger.getLogger(CSVFormat.class.getName());
  /**
   * Static cache shared by every instance, mapping a message name to the key list loaded by
   * readFile.
   */
  private static Map messageHeaderMap = new HashMap(10);

  private StringBuilder csvBuilder = null;
  private String dataInCSVFormat = null;
  private List<String> headerFieldList = null;
  private String[] headerValueList;

  @Override
  public void init(MessageContext context) {
    // The context header, or the log type's default header when none is set, fixes how many value
    // slots each record has.
    csvBuilder = new StringBuilder();
    headerFieldList = context.getHeader();
    if (headerFieldList == null) {
      headerFieldList = getHeaderFieldList(context, context.getPredefinedLogTypeName());
    }
    headerValueList = new String[headerFieldList.size()];

    // The header line is written only for the first record of an output, and only when the caller
    // asked for it.
    if (context.isHeaderNeeded() && context.isFirstRecord()) {
      constructHeader();
    }
  }
  /**
   * init calls this only when the context header is null, so there it returns the log type's
   * default list; with a customized header, headerIncluded chooses between that header and the
   * result of StringUtil.negateList on both lists.
   */
  private static List<String> getHeaderFieldList(MessageContext context, String logTypeName) {
    List<String> customizedHeader = context.getHeader();
    if (customizedHeader == null) {
      return LogTypes.getHeaderList(logTypeName);
    }
    if (context.isHeaderIncluded()) {
      return customizedHeader;
    }
    return StringUtil.negateList(LogTypes.getHeaderList(logTypeName), customizedHeader);
  }

  private void constructHeader() {
    // Construct the header
    int size = headerFieldList.size();
    for (int i = 0; i < size; i++) {
      // Example: fields ["time","ip"] give "TIME" "IP" and a newline, with no space after the last
      // name.
      csvBuilder.append("\"").append((headerFieldList.get(i)).toUpperCase()).append("\"");

      if (!(i == size - 1)) {
        csvBuilder.append(" ");
      }
    }
    csvBuilder.append("\n");
    LOGGER.log(Level.FINER, "constructed Header is {0}", csvBuilder);
  }

  @Override
  public void startOfMessage(MessageContext context) {
    // Resets every slot to the empty string, so a field missing from this record prints as ""
    // instead of the previous record's value.
    Arrays.fill(headerValueList, "");
  }

  @Override
  public void handleField(MessageContext context, String fieldName, Object val) throws Exception {
    DataManipulator manipulator = context.getManipulator();
    StringBuilder buildField = new StringBuilder();
    String logTypeName = context.getPredefinedLogTypeName();
    // Access-type params arrive either as a JSON array of param_name/param_value objects or as a
    // query string; they are flattened into name=value& pairs, or the manipulator's whiteListParam
    // writes them instead.
    if ("params".equals(fieldName) && logTypeName != null && (logTypeName.equals("access") || logTypeName.equals("awsaccess"))) {
      JSONArray params = null;
      if (val instanceof JSONArray) {
        params = (JSONArray)val;
      } else if(val instanceof String) {
        params = getParamsJSONArr((String)val);
      }
      if(manipulator == null) {
        for (int i=0 ; i< params.length() ; i++) {
          JSONObject param = (JSONObject) params.get(i);
          if (param.has("param_name")) {
            buildField.append(param.get("param_name")).append("=");
          }
          if (param.has("param_value")) {
            buildField.append(param.get("param_value")).append("&");
          }
        }
      } else {
        manipulator.whiteListParam(buildField, params);
      }
    } else if ("headers".equals(fieldName) && logTypeName != null &&logTypeName.equals("access")) {
      JSONArray params;
      if (val instanceof JSONArray) {
        params = (JSONArray) val;
      } else {
        params = new JSONArray(val);
      }
      for (int i=0 ; i< params.length() ; i++) {
        JSONObject param = (JSONObject) params.get(i);
        if (param.has("name")) {
          buildField.append(param.get("name")).append("=");
        }
        if (param.has("value")) {
          buildField.append(param.get("value")).append("&");
        }
      }
    } else if (("request_headers".equals(fieldName) || "response_headers".equals(fieldName)) && logTypeName != null ) {
      JSONArray params;
      if (val instanceof JSONArray) {
        params = (JSONArray) val;
      } else {
        params = new JSONArray(val);
      }
      for (int i=0 ; i< params.length() ; i++) {
        JSONObject param = (JSONObject) params.get(i);
        if (param.has("name")) {
          buildField.append(param.get("name")).append("=");
        }
        if (param.has("value")) {
          buildField.append(param.get("value")).append("&");
        }
      }
    } else if (fieldName.equals("message") && logTypeName != null && (logTypeName.equals("application") || logTypeName.equals("javaapplication"))) {
      // With a manipulator and message_params in the JSON message, mergeMessageParam writes the
      // combined text; otherwise the raw message plus a trailing space, which the common step
      // below cuts.
      if (manipulator != null && context.getMsgAsJson() != null && context.getMsgAsJson().has("message_params")) {
        manipulator.mergeMessageParam(buildField, (String)val, context.getMsgAsJson().getJSONArray("message_params"));
      } else {
        buildField.append(val);
        buildField.append(" ");
      }
    } else {
        if (manipulator != null) {
            val = manipulator.encodeData(fieldName, val);
        }
        String newValue = val.toString();
        // Embedded quotes are doubled, the CSV escape that FormatAPI.processCSVMessage reads back
        // with ESCAPE_MODE_DOUBLED.
        newValue = newValue.replaceAll("\"", "\"\"");
        // The slot is found by exact name or, for a non-uppercase field name, by its uppercase
        // form; one lookup gives -1 and the other the index, so sum + 1 is the index. Example:
        // header ["TIME","IP"] and field "ip" give upperCaseCheck 1, index -1, sum 0, slot 1; with
        // no match both are -1, sum is -2 and the value is dropped.
        int upperCaseCheck = fieldName.equals(fieldName.toUpperCase()) ? -1 : headerFieldList.indexOf(fieldName.toUpperCase());
        int index = headerFieldList.indexOf(fieldName);
        int sum = index + upperCaseCheck;
        if (sum != -2) {
            headerValueList[sum + 1] = newValue;
        }
    }
    if (buildField != null && buildField.length() > 0) {
      String tmp = buildField.toString();
      // Cuts the last character, which is the trailing & or space left by the branches above, then
      // doubles quotes and picks the slot the same way as the general branch.
      tmp = tmp.substring(0, tmp.length() - 1);
      tmp = tmp.replaceAll("\"", "\"\"");
      int upperCaseCheck = fieldName.equals(fieldName.toUpperCase()) ? -1 : headerFieldList.indexOf(fieldName.toUpperCase());
      int index = headerFieldList.indexOf(fieldName);
      int sum = index + upperCaseCheck;
      if (sum != -2) {
          headerValueList[sum + 1] = tmp;
      }
    }
  }

  /**
   * Splits each pair at the first = only; for example "a=1&b=x=y&c" gives a/1, b/x=y and c with an
   * empty value.
   */
  private JSONArray getParamsJSONArr(String paramsStr) {
    JSONArray params = new JSONArray();
    String[] paramsList = paramsStr.split("&");
    for (int i=0; i<paramsList.length;i++) {
      String[] paramsData = paramsList[i].split("=", 2);
      if (paramsData.length >=1) {
        JSONObject param = new JSONObject();
        param.put("param_name" ,paramsData[0]);
        String paramValue = paramsData.length == 1 ? "" : paramsData[1];
        param.put("param_value",  paramValue);
        params.put(param);
      }
    }
    return params;
  }

  @Override
  public void endOfMessage(MessageContext context, boolean includeEOL) {
    // When custom fields were gathered for this record, the last header slot is not printed, and
    // the custom fields' JSON text takes its place, with quotes doubled and message_params
    // removed.
    int headerValueSize = context.getCustomFields() != null ? headerValueList.length - 1 : headerValueList.length;
    StringBuilder valueBuilder = new StringBuilder();
    // Construct the value
    for (int i = 0; i < headerValueSize; i++) {
      valueBuilder.append("\"").append(headerValueList[i]).append("\" ");
    }
    if(context.getCustomFields() != null) {
      context.getCustomFields().remove("message_params");
      valueBuilder.append("\"").append(context.getCustomFields().toString().replaceAll("\"", "\"\"")).append("\" ");
    }
    // With includeEOL the record ends in a quoted end-of-line marker and a newline; without it,
    // the next record's values follow on the same line.
    if(includeEOL) {
      csvBuilder.append(valueBuilder.toString()).append("\"-#-EOL-#-\"\n");
    } else {
      csvBuilder.append(valueBuilder.toString());
    }
  }

  @Override
  public Object getData(MessageContext context) {
    // The first call turns the builder into a string and drops the builder; later calls return
    // that same string, and no record can be added afterwards.
    if (dataInCSVFormat == null) {
      dataInCSVFormat = csvBuilder.toString();
      csvBuilder = null;
    }
    LOGGER.log(Level.FINER, "dataInCSV {0}", dataInCSVFormat);
    return dataInCSVFormat;
  }

  /**
   * Returns the cached list for messageName, or reads it from the classpath resource at path and
   * caches it; the stream is closed even if reading fails.
   */
  public static List readFile(String messageName, String path) throws Exception {
    List keyList = (List) messageHeaderMap.get(messageName);
    if (keyList != null) {
      return keyList;
    } else {
      InputStream in = null;
      try {
        in = IOUtil.class.getResourceAsStream(path);
        keyList = IOUtil.readFileAsList(in);
      } finally {
        IOUtil.closeStream(in);
      }
      messageHeaderMap.put(messageName, keyList);
    }
    return keyList;
  }

  @Override
  public void handleManipulatorPost(MessageContext context) throws Exception {
    DataManipulator manipulator = context.getManipulator();
    // FormatAPI calls this only when the context has a manipulator; the manipulator gets this
    // formatter so it can adjust the record after its fields are set.
    manipulator.handlePostFormattingManipulation(context, this);
  }

  @Override
  public void handleManipulatorPre(MessageContext context) throws Exception {
    DataManipulator manipulator = context.getManipulator();
    manipulator.handlePreFormattingManipulation(context);
  }

  public static FormatFactory getFactory(){
    // Each getInstance call on the returned factory creates a new formatter, so per-output state
    // such as the builder is never shared.
    return CSVFormat::new;
  }
}
