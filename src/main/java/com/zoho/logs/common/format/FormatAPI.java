/*
 * Converts a single log record between representations by driving a FormatInterface through a
 * fixed call order: init, then handleManipulatorPre for map input, startOfMessage, one handleField
 * per field, handleManipulatorPost when a manipulator is set, endOfMessage and finally getData.
 * The FORMAT enum maps names and numeric codes to formats and supplies fresh formatter instances.
 * Each entry point builds a new MessageContext, fills it through setMessageContextValues and
 * passes it to every call.
 */
package com.zoho.logs.common.format;

import com.csvreader.CsvReader;
import com.zoho.logs.common.format.v2.MaskingHelperInterface;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.util.LogTypes;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FormatAPI {
  private static final Logger LOGGER = Logger.getLogger(FormatAPI.class.getName());
  /**
   * Shared by all callers; the default does nothing until setMaskingHelper replaces it.
   */
  public static MaskingHelperInterface maskingHelper = (x,y)->{};
  @SuppressWarnings("unused")
  public enum FORMAT {
    JSON(1, JSONFormat.getFactory()),
    CSV (2,  CSVFormat.getFactory()),
    /**
     * Constants built without a factory make getInstance return null.
     */
    PLAIN (4),
    MIXED (5),
    MAP(7),
    JSON_ARRAY(8);
    public final int formatType;
    private final FormatFactory factory;
    FORMAT(int formatType){
      this.formatType = formatType;
      this.factory = null;
    }
    FORMAT (int formatType, FormatFactory factory) {
      this.formatType = formatType;
      this.factory = factory;
    }

    public String getDisplayName() {
      return toString();
    }

    public int getFormatType() {
      return formatType;
    }
    public FormatInterface getInstance() {
      if (factory == null){
        return null;
      }
      return factory.getInstance();
    }

    /**
     * Matches the exact constant name, so "CSV" gives CSV, but "csv" or any unknown name falls
     * back to MIXED.
     */
    public static FORMAT getFormat (String formatType) {
      try {
        return  valueOf(formatType);
      } catch (IllegalArgumentException e){
        return FORMAT.MIXED;
      }
    }

    /**
     * A linear scan of the codes; an unmatched code such as 3 yields MIXED.
     */
    public static FORMAT getFormat(int formatType) {
      for (FORMAT format : FORMAT.values()) {
        if (format.getFormatType() == formatType) {
          return format;
        }
      }
      return FORMAT.MIXED;
    }
  }

  /**
   * Example: "JSON" gives 1, while an unknown name gives MIXED's 5.
   */
  public static int getContentType(String contentType) {
    return FORMAT.getFormat(contentType).getFormatType();
  }

  protected static MessageContext setMessageContextValues(MessageContext context, DataManipulator manipulator, Object resultCollector, List<String> customizedHeader, boolean headerNeeded, boolean headerIncluded, boolean isMultiMessage, boolean isUIPurpose, String logTypeName, boolean isFirstRecord) {
    context.setMultiMessage(isMultiMessage);
    context.setManipulator(manipulator);
    context.setResultCollector(resultCollector);
    context.setHeader(customizedHeader);
    context.setHeaderNeeded(headerNeeded);
    context.setHeaderIncluded(headerIncluded);
    context.setUIPurpose(isUIPurpose);
    context.setFirstRecord(isFirstRecord);
    Set<String> preDefinedLogTypeNameSet = LogTypes.getPredefinedLogTypesNameSet();
    // The log type name is recorded only if it is predefined; otherwise it stays unset, and the
    // formatters' log-type handling of params, headers and message fields does not apply.
    if (preDefinedLogTypeNameSet != null && preDefinedLogTypeNameSet.contains(logTypeName)) {
      context.setPredefinedLogTypeName(logTypeName);
    }
    return context;
  }

  /**
   *
   * @param obj CSV record
   * @param headerList fields
   * @param logTypeName log type name
   * @return JSONObject
   * @throws Exception exception
   */
  public static JSONObject getDataFromCSV(String obj, List<String> headerList, String logTypeName) throws Exception {
    // A space delimiter matches CSVFormat's output, which separates its quoted values with single
    // spaces.
    return getDataFromCSV (obj, headerList, ' ', true, logTypeName);
  }

  public static JSONObject getDataFromCSV(String obj, List<String> headerList, Character delimiter, boolean isUIPurpose, String logTypeName) throws Exception {
    MessageContext context = new MessageContext();
    context.setMsgAsString(obj);
    // The given header list names the columns in order; no manipulator is used and the result is
    // built as JSON.
    setMessageContextValues(context, null, null, headerList, false, false, false, isUIPurpose, logTypeName, true);
    FormatInterface fi = FORMAT.JSON.getInstance();
    fi.init(context);
    processCSVMessage(context, delimiter, fi);
    return (JSONObject) fi.getData(context);
  }

  static void processCSVMessage(MessageContext context, Character delimiter, FormatInterface fi) throws Exception {
    CsvReader cr = null;
    ByteArrayInputStream bais = null;
    try {
      String data = (String)context.getMsgAsString();
      byte[] entry = data.getBytes(StandardCharsets.UTF_8);
      bais = new ByteArrayInputStream(entry);
      cr = new CsvReader(bais, delimiter, StandardCharsets.UTF_8);
      // Doubled quotes are read as one quote, undoing the escaping that CSVFormat applies.
      cr.setEscapeMode(CsvReader.ESCAPE_MODE_DOUBLED);
      cr.setSafetySwitch(false);
      // Only the first record of the string is read.
      cr.readRecord();
      fi.startOfMessage(context);
      LOGGER.log(Level.FINER, "CsvReader Column Count is {0} && record is {1}", new Object[]{cr.getColumnCount(), cr.getRawRecord()});
      for (Object header : context.getHeader()) {
        // Column position comes from indexOf, so a header name listed twice reads the first
        // matching column both times.
        int columnPosition = context.getHeader().indexOf(header);
        String value = cr.get(columnPosition);
        LOGGER.log(Level.FINE, "Name:{0} & pos:{1} & value:{2}", new Object[]{header, columnPosition, value});
        fi.handleField(context, context.getHeader().get(columnPosition), value);
      }
      DataManipulator manipulator = context.getManipulator();
      if(manipulator != null) {
        fi.handleManipulatorPost(context);
      }
      fi.endOfMessage(context, true);
    } finally {
      IOUtil.closeStream(bais);
      IOUtil.closeReader(cr);
    }
  }


  /**
   *
   * @param obj field map
   * @param outputMsgFormat output format
   * @param manipulator Manipulator interface
   * @param logTypeName Log Type Name
   * @return formatted data
   * @throws Exception exception
   */
  public static Object getDataFromMap(Map<String,Object> obj, FORMAT outputMsgFormat, DataManipulator manipulator, String logTypeName) throws Exception {
    MessageContext context = new MessageContext();
    context.setMsgAsMap(obj);
    setMessageContextValues(context, manipulator, null, null, false, false, false, true, logTypeName, true);
    FormatInterface fi = outputMsgFormat.getInstance();
    fi.init(context);
    processMapMessage(context, fi);
    return fi.getData(context);
  }

  static void processMapMessage(MessageContext context, FormatInterface fi) throws Exception {
    DataManipulator manipulator = context.getManipulator();
    // Pre-formatting manipulation runs before the map is read, so the manipulator can change the
    // message before any field is handled.
    if(manipulator != null) {
      fi.handleManipulatorPre(context);
    }
    Map<String, Object> msgMap = context.getMsgAsMap();
    Set<String> fieldNames = msgMap.keySet();
    fi.startOfMessage(context);
    // Every key is passed in the map's iteration order, and the formatter decides which fields
    // reach its output.
    for(String fieldName: fieldNames){
      fi.handleField(context, fieldName, msgMap.get(fieldName));
    }
    if(manipulator != null) {
      fi.handleManipulatorPost(context);
    }
    fi.endOfMessage(context, true);
  }

  public static Object getDataFromJSON(Object logData, FORMAT outputMsgFormat, List<String> customizedHeader, DataManipulator manipulator, String logTypeName) throws Exception {
    FormatInterface fi = outputMsgFormat.getInstance();
    MessageContext context = new MessageContext();
    // Only byte arrays and ByteBuffers are stored as the JSON message; with any other input the
    // message stays unset.
    if (logData instanceof byte[]) {
      context.setMsgAsJson((byte[]) logData);
    } else if (logData instanceof ByteBuffer) {
      context.setMsgAsJson((ByteBuffer) logData);
    }
    setMessageContextValues(context, manipulator, null, customizedHeader, false, false, true, true, logTypeName, true);
    fi.init(context);
    // No end-of-line marker is written, because handleEOL is false.
    processJSONMsgUsingHeader(context, fi, false);
    return fi.getData(context);
  }

  static void processJSONMsgUsingHeader(MessageContext context, FormatInterface fi, boolean handleEOL) throws Exception {
    JSONObject customFields = null;
    JSONObject jsonMsg = context.getMsgAsJson();
    // Without a message nothing is written, not even startOfMessage.
    if (jsonMsg == null) {
      return;
    }
    fi.startOfMessage(context);
    List<String> headerList = context.getHeader();
    Set<String> fieldList = jsonMsg.keySet();
    boolean isCustomFieldsSupported = context.isCustomFieldsSupported();
    for (String field : fieldList) {
      Object KeyValue = jsonMsg.get(field);
      // Fields named in the context header are formatted; the others are collected into one
      // JSONObject when custom fields are supported, and dropped otherwise.
      if (headerList.contains(field)) {
        fi.handleField(context, field, KeyValue);
      } else if (isCustomFieldsSupported) {
        if (customFields == null) {
          customFields = new JSONObject();
        }
        customFields.put(field, KeyValue);
      }
    }
    // Stays null when no field was collected, and CSVFormat.endOfMessage uses this to decide
    // whether the last slot is replaced by the custom fields.
    context.setCustomFields(customFields);
    DataManipulator manipulator = context.getManipulator();
    if (manipulator != null) {
      fi.handleManipulatorPost(context);
    }
    fi.endOfMessage(context, handleEOL);
  }

  public static void setMaskingHelper(MaskingHelperInterface maskingHelper) {
    // Replaces the helper for every caller in the JVM, because the field is static.
    FormatAPI.maskingHelper = maskingHelper;
  }
}
