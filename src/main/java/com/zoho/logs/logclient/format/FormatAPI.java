package com.zoho.logs.logclient.format;

import com.csvreader.CsvReader;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.manager.format.DataManipulator;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FormatAPI enables the conversions between different type so Message types supported by Logs
 */
public class FormatAPI {
	private static final Logger LOGGER = Logger.getLogger(FormatAPI.class.getName());

	/**
	 * This defaults to a no-op. It is static, so setMaskingHelper replaces it for every caller.
	 */
	public static  MaskingHelperInterface	maskingHelper	= (x, y) -> {};

    public enum FORMAT {
        /**
         * Only JSON and CSV carry a factory, so getInstance() returns null for every other format.
         * The file formats carry an extension, and the rest return null from getFileExtension().
         * The codes are unique but not contiguous, and no constant has code 6.
         */
        JSON((short) 1, JSONFormat.getFactory()),
        CSV((short) 2, CSVFormat.getFactory()),
        FILE_GZ((short) 3,".gz"),
        PLAIN((short) 4),
        MIXED((short) 5),
        MAP((short) 7),
        JSON_ARRAY((short) 8),
		FILE_JSON((short)9, ".json"),
		FILE_ZIP((short)10, ".zip");
        public final short formatType;
        private final FormatFactory factory;

        private String fileExtension;
        FORMAT(short formatType) {
            this.formatType = formatType;
            this.factory = null;
        }
        FORMAT(short formatType, FormatFactory factory) {
            this.formatType = formatType;
            this.factory = factory;
        }
        FORMAT(short formatType, String fileExtension) {
			this.formatType = formatType;
			this.fileExtension = fileExtension;
			this.factory = null;
		}

        public String getDisplayName() {
            return this.toString();
        }

        public short getFormatType() {
            return this.formatType;
        }

		public String getFileExtension() {
			return this.fileExtension;
		}

        public FormatInterface getInstance() {
            if(factory == null){
                return null;
            }
            return factory.getInstance();
        }

        /**
         * Unknown names, including differently-cased ones, map to MIXED. A null name is not
         * caught, because valueOf throws NullPointerException.
         */
        public static FORMAT getFormat(String formatType) {
            try {
                return FORMAT.valueOf(formatType);
            } catch (IllegalArgumentException e) {
                return FORMAT.MIXED;
            }
        }
		
		/**
		 * An unmatched code, for example 6, also maps to MIXED.
		 */
		public static FORMAT getFormat(int formatType) {
            for(FORMAT format: FORMAT.values()) {
                if (format.getFormatType() == formatType) {
                    return format;
                }
            }
            return FORMAT.MIXED;
        }
    }

    public static short getContentType(String contentType) {
        return FORMAT.getFormat(contentType).getFormatType();
    }

    public static boolean isFileBasedFormat(FORMAT fileFormat) {
        // Comparing codes is equivalent to comparing constants, because each code belongs to
        // exactly one constant.
        if(fileFormat.getFormatType() == FORMAT.FILE_GZ.getFormatType() ||
				fileFormat.getFormatType() == FORMAT.FILE_JSON.getFormatType() ||
				fileFormat.getFormatType() == FORMAT.FILE_ZIP.getFormatType()) {
            return true;
        }
        return false;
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
        // The name is recorded only for predefined log types. Otherwise it stays unset, and
        // name-specific handling such as CSV params and headers does not apply.
        if(preDefinedLogTypeNameSet != null && preDefinedLogTypeNameSet.contains(logTypeName)){
        	context.setPredefinedLogTypeName(logTypeName);
		}
		return context;
	}

	/**
	 * Extract the data from a Input CSV Formatted String as JSONObject, default delimiter will be empty space
	 * 
	 * @param obj CSV Formatted String
	 * @param headerList List of ordered field names
	 * @param logTypeName name of the type of Log
	 * @return extracted JSONObject
	 * @throws Exception
	 */
	public static JSONObject getDataFromCSV(String obj, List<String> headerList, String logTypeName) throws Exception {
		// Parsing defaults to a space delimiter and UI purpose.
		return getDataFromCSV(obj, headerList, ' ', true, logTypeName);
	}
	
	/**
	 * Extract the data from a Input CSV Formatted String as a JSONObject
	 * 
	 * @param obj CSV Formatted String
	 * @param headerList List of ordered field names
	 * @param delimiter delimiter of the file
	 * @param isUIPurpose UI data purpose indicator
	 * @param logTypeName name of the type of Log
	 * @return extracted JSONObject
	 * @throws Exception
	 */
	public static JSONObject getDataFromCSV(String obj, List<String> headerList, Character delimiter, boolean isUIPurpose, String logTypeName) throws Exception {

		MessageContext context = new MessageContext();
		context.setMsgAsString(obj);
		// headerList sets the column order. Column i of the record is stored under
		// headerList.get(i).
		setMessageContextValues(context, null, null, headerList, false, false, false, isUIPurpose, logTypeName, true);

		FormatInterface fi = FORMAT.JSON.getInstance();
		fi.init(context);
		processCSVMessage(context, delimiter, fi);
		
		return (JSONObject) fi.getData(context);
	}

	/**
	 * Extract the data from a Input CSV Formatted String and adapts into FormatInterface
	 * @param context MessageContext object
	 * @param delimiter delimiter of the file
	 * @param fi FormatInterface object
	 * @throws Exception
	 */
	static void processCSVMessage(MessageContext context, Character delimiter, FormatInterface fi) throws Exception{

		CsvReader	cr			= null;
		ByteArrayInputStream bais = null;

		try{
			String data = (String) context.getMsgAsString(); 
			byte[] entry = data.getBytes(StandardCharsets.UTF_8);
			bais = new ByteArrayInputStream(entry);
			cr = new CsvReader(bais, delimiter, StandardCharsets.UTF_8);
			// Doubled-quote escaping matches the "" escaping CSVFormat writes. The safety switch
			// is turned off so that very long values are not rejected by the reader's size limit.
			cr.setEscapeMode(CsvReader.ESCAPE_MODE_DOUBLED);
			cr.setSafetySwitch(false);

			// Only the first record of the input is read, and anything after it is ignored.
			cr.readRecord();
			fi.startOfMessage(context);
			LOGGER.log(Level.FINER, "CsvReader Column Count is {0} && record is {1}", new Object[]{cr.getColumnCount(), cr.getRawRecord()});
			for(Object header: context.getHeader()){
				// indexOf returns the first match, so a repeated header name always reads the
				// column of its first occurrence.
				int columnPosition = context.getHeader().indexOf(header);
				String value = cr.get(columnPosition);
				LOGGER.log(Level.FINE, "Name:{0} & pos:{1} & value:{2}", new Object[]{header, columnPosition, value});
				fi.handleField(context, (String) context.getHeader().get(columnPosition), value);
			}

			DataManipulator manipulator = context.getManipulator();
			if(manipulator != null){
				// Post-manipulation runs after all fields are filled and before endOfMessage emits
				// the record.
				fi.handleManipulatorPost(context);
			}
			fi.endOfMessage(context, true);
		}
		finally {
			// Both streams are closed even when parsing throws.
			IOUtil.closeStream(bais);
			IOUtil.closeReader(cr);
		}
	}


	/**
	 * Extract the data from a Input Map  and adapts into FORMAT specified
	 *
	 * @param obj Map object
	 * @param outputMsgFormat FORMAT of output adaption
	 * @param manipulator DataManipulator object
	 * @param logTypeName name of the type of Log
	 * @return Data in JSONObject, JSONArray or String
	 * @throws Exception
	 */
	public static Object getDataFromMap(Map<String, Object> obj, FORMAT outputMsgFormat, DataManipulator manipulator, String logTypeName) throws Exception{
		MessageContext context = new MessageContext();
		context.setMsgAsMap(obj);
		setMessageContextValues(context, manipulator, null, null, false, false, false, true, logTypeName, true);

		FormatInterface fi = outputMsgFormat.getInstance();
		fi.init(context);
		processMapMessage(context, fi);

		return fi.getData(context);
	}


	/**
	 * Extract the data from a Input Map and adapts into FormatInterface
	 *
	 * @param context MessageContext object
	 * @param fi FormatInterface object
	 * @throws Exception
	 */
	static void processMapMessage(MessageContext context, FormatInterface fi) throws Exception {
		DataManipulator manipulator = context.getManipulator();
		if(manipulator != null){
			// Pre-manipulation runs before startOfMessage and before any field is handled.
			fi.handleManipulatorPre(context);
		}
		Map<String,Object> msgMap = context.getMsgAsMap();
		Set<String> fieldNames = msgMap.keySet();
		fi.startOfMessage(context);
		for(String fieldName : fieldNames){
			fi.handleField(context, fieldName, msgMap.get(fieldName));
		}
		if(manipulator != null){
			fi.handleManipulatorPost(context);
		}
		fi.endOfMessage(context, true);
	}

	/**
	 * Extract the data from a Input JSON data and adapts into FORMAT provided
	 *
	 * @param logData Log Data
	 * @param outputMsgFormat Adaption FORMAT
	 * @param customizedHeader Ordered list of field names
	 * @param manipulator DataManipulator object
	 * @param logTypeName Name of the type of Logs
	 * @return OUtput adapted Data
	 * @throws Exception
	 */
	public static Object getDataFromJSON(Object logData, FORMAT outputMsgFormat, List<String> customizedHeader, DataManipulator manipulator, String logTypeName) throws Exception {
		FormatInterface fi = outputMsgFormat.getInstance();

		MessageContext context = new MessageContext();

		// Any other logData type leaves no message on the context.
		if (logData instanceof byte[]) {
			context.setMsgAsJson((byte[]) logData);
		} else if (logData instanceof ByteBuffer) {
			context.setMsgAsJson((ByteBuffer) logData);
		}

		// Multi-message mode is set, and the header is built from customizedHeader.
		setMessageContextValues(context,manipulator,null,customizedHeader,false,false, true, true, logTypeName, true);

		fi.init(context);
		processJSONMsgUsingHeader(context,fi,false);
		return fi.getData(context);
	}


	/**
	 * Extracts the Log data from provided JSON data and adapts to a format
	 *
	 * @param context MessageContext
	 * @param fi FormatInterface object
	 * @param handleEOL boolean value to handle EOL changes
	 * @throws Exception
	 */
	static void processJSONMsgUsingHeader(MessageContext context, FormatInterface fi, boolean handleEOL) throws Exception {
		JSONObject customFields       = null;
		JSONObject jsonMsg = context.getMsgAsJson();
		// Without a JSON message nothing is written at all, not even the start or end of a record.
		if (jsonMsg == null) return;

		fi.startOfMessage(context);
		List<String> headerList = context.getHeader();
		Set<String> fieldList = jsonMsg.keySet();
		boolean isCustomFieldsSupported = context.isCustomFieldsSupported();
		for(String field : fieldList){
			Object value = jsonMsg.get(field);
			// Fields outside the header go to customFields only when custom fields are supported.
			// Otherwise they are dropped.
			if(headerList.contains(field)){
				fi.handleField(context,field,value);
			} else {
				if(isCustomFieldsSupported) {
					if(customFields == null)customFields = new JSONObject();
					customFields.put(field,value);
				}
			}
		}
		// This is set even when null, because formatters such as CSVFormat use null to decide
		// whether to add the extra column.
		context.setCustomFields(customFields);

		DataManipulator manipulator = context.getManipulator();
		if(manipulator != null){
			fi.handleManipulatorPost(context);
		}
		// getDataFromJSON passes false here, so no end-of-record marker is written.
		fi.endOfMessage(context, handleEOL);

	}

	public static void setMaskingHelper(MaskingHelperInterface maskingHelper) {
		FormatAPI.maskingHelper = maskingHelper;
	}
}
