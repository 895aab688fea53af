/*
 * Carries run settings and per-record state between a formatter such as JSONFormat and its
 * callers. This covers the output collector, the manipulator and header settings. It also holds
 * flags for multi-message mode, UI use and the first record, plus the current message in one of
 * several forms. getMsgAsObject chooses among those forms in a fixed order of precedence.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class MessageContext {
	private boolean headerNeeded;
	/**
	 * Defaults to true, so the header counts as included until a caller says otherwise.
	 */
	private boolean headerIncluded = true;
	private DataManipulator manipulator;
	private Object resultCollector;
	private List<String> header;
	private String msgAsString;
	private JSONObject msgAsJson;
	private Map msgAsMap;
	private Object msgAsObject;
	private boolean isMultiMessage;
	/**
	 * Defaults to true, so access params are reshaped for UI unless a caller turns this off.
	 */
	private boolean isUIPurpose=true;
	/**
	 * Starts true. JSONFormat clears it at the first record, so every later record gets a comma
	 * before it.
	 */
	private boolean isFirstRecord=true;
	private JSONObject customFields=null;
	private String predefinedLogTypeName = null;

	public Object getResultCollector() {
		return resultCollector;
	}

	public void setResultCollector(Object collector) {
		this.resultCollector = collector;
	}

	public DataManipulator getManipulator() {
		return manipulator;
	}

	public void setManipulator(DataManipulator manipulator) {
		this.manipulator = manipulator;
	}

	public Object getMsgAsString() {
		return msgAsString;
	}

	public void setMsgAsString(String msgAsString) {
		this.msgAsString = msgAsString;
	}

	public boolean isHeaderNeeded() {
		return headerNeeded;
	}

	public boolean isHeaderIncluded() {
		return headerIncluded;
	}

	public void setHeaderIncluded(boolean headerIncluded) {
		this.headerIncluded = headerIncluded;
	}

	public void setHeaderNeeded(boolean headerNeeded) {
		this.headerNeeded = headerNeeded;
	}

	public List<String> getHeader() {
		return header;
	}
	public void setHeader(List<String> customizedHeader) {
		this.header = customizedHeader;
	}
	/**
	 * Parses the bytes into a JSONObject straight away. Null input clears the stored JSON.
	 */
	public void setMsgAsJson(byte[] jsonMessage) throws Exception {
		this.msgAsJson = jsonMessage == null ? null : new JSONObject(jsonMessage);
	}
	public void setMsgAsJson(ByteBuffer jsonMessage) throws Exception {
		this.msgAsJson = jsonMessage == null ? null : new JSONObject(jsonMessage);
	}

	public JSONObject getMsgAsJson() {
		return msgAsJson;
	}
	
	public void setMsgAsMap(Map msgAsMap) {
		this.msgAsMap = msgAsMap;
	}
	
	public Map getMsgAsMap() {
		return msgAsMap;
	}
	
	public boolean isMultiMessage() {
		return isMultiMessage;
	}

	public void setMultiMessage(boolean isMultiMessage) {
		this.isMultiMessage = isMultiMessage;
	}

	/**
	 * The first non-null form wins, in the order map, JSON, string, then the generic object. So
	 * setting a map hides a string that was set earlier.
	 */
	public Object getMsgAsObject() {
		if (this.msgAsMap != null) {
			return msgAsMap;
		} else if (this.msgAsJson != null) {
			return msgAsJson;
		} else if (this.msgAsString != null) {
			return msgAsString;
		} else 
			return this.msgAsObject;
	}

	public void setMsgAsObject(Object msgAsObject) {
		this.msgAsObject = msgAsObject;
	}

	public boolean isUIPurpose() {
		return isUIPurpose;
	}

	public void setUIPurpose(boolean isUIPurpose) {
		this.isUIPurpose = isUIPurpose;
	}

	public JSONObject getCustomFields() {
		return customFields;
	}

	public String getPredefinedLogTypeName() {
		return predefinedLogTypeName;
	}

	public void setPredefinedLogTypeName(String preDefinedLogTypeName) {
		this.predefinedLogTypeName = preDefinedLogTypeName;
	}

	public void setCustomFields(JSONObject customFields) {
		this.customFields=customFields;
	}

	public boolean isCustomFieldsSupported() {
		// The header must be set before this is called. Custom fields count as supported when the
		// header list contains the "_custom_fields" column.
		return this.getHeader().contains("_custom_fields");
	}

	public boolean isFirstRecord() {
		return isFirstRecord;
	}

	public void setFirstRecord(boolean isFirstRecord) {
		this.isFirstRecord = isFirstRecord;
	}
}
