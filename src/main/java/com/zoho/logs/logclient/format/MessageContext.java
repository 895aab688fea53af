/*
 * Mutable holder passed to every FormatInterface call for one formatting run. It carries header
 * settings, the message in several forms, the predefined log type name, the result collector, the
 * data manipulator, and flags for multi-message, UI and first-record handling. getMsgAsObject
 * picks the first form that is set, in a fixed priority order. JSONFormat reads the collector
 * during init and clears the first-record flag once the first record is written.
 */
package com.zoho.logs.logclient.format;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.format.DataManipulator;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class MessageContext {

	private List<String> header;
	private boolean headerNeeded;
	/**
	 * Defaults to true, as do isUIPurpose and isFirstRecord; the other flags start false.
	 */
	private boolean headerIncluded = true;
	private String msgAsString;
	private Map msgAsMap;
	private JSONObject customFields = null;
	private String predefinedLogTypeName = null;
	private Object resultCollector;
	private JSONObject msgAsJson;
	private Object msgAsObject;
	private boolean isMultiMessage;
	private boolean isUIPurpose = true;
	/**
	 * Only goes from true to false during JSONFormat streaming; a reused context needs
	 * setFirstRecord(true) before a new stream, or that stream's first record gets a leading
	 * comma.
	 */
	private boolean isFirstRecord = true;

	public Object getResultCollector() {
		return resultCollector;
	}

	public void setResultCollector(Object collector) {
		this.resultCollector = collector;
	}
	private DataManipulator manipulator;
	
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
	 * A null argument clears the JSON form; parse errors from JSONObject propagate to the caller.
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
	 * Priority is map, then JSON, then string, then the generic object, so setting a map hides any
	 * other form already set.
	 */
	public Object getMsgAsObject() {
		if(msgAsMap!=null){
			return msgAsMap;
		}
		if(msgAsJson!=null){
			return msgAsJson;
		}
		if(msgAsString!=null){
			return msgAsString;
		}
		return msgAsObject;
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
		this.customFields = customFields;
	}

	public boolean isCustomFieldsSupported() {
		// Requires setHeader to have been called with a non-null list, since the header is read
		// without a null check.
		return getHeader().contains("_custom_fields");
	}

	public boolean isFirstRecord() {
		return isFirstRecord;
	}

	public void setFirstRecord(boolean isFirstRecord) {
		this.isFirstRecord = isFirstRecord;
	}

}
