/*
 * Wraps a JSONObject as a log message, so callers can read, write and remove fields through the
 * shared message interface and serialize the message as JSON text. The nested variant filters
 * field names on put: when field ids are on, it maps each name through a lookup map or drops it.
 */
package com.zoho.logs.common.format.message;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.Map;
import java.util.Set;

public class JSONMessage implements Message {

	private JSONObject message;

	public JSONMessage(JSONObject message) {
		this.message = message;
	}

	public JSONMessage() {
		message = new JSONObject();
	}

	public JSONMessage(byte[] message) throws Exception {
		this.message = new JSONObject(message);
	}

	@Override
	public <U> U get(String key) {
		return (U) message.opt(key);
	}

	@Override
	public void put(String key, Object value) {
		message.put(key, value);
	}

	@Override
	public void putIfNotNull(String key, Object value) {
		if (value != null) {
			put(key, value);
		}
	}

	@Override
	public Object remove(String key) {
		return message.remove(key);
	}

	@Override
	public Set<String> keySet() {
		return message.keySet();
	}

	public JSONObject getJSONObject() {
		return this.message;
	}

	@Override
	public Object getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		return this.message.toString();
	}

	@Override
	public boolean has(String key) {
		return this.message.has(key);
	}

	@Override
	public byte[] serialize(String[] keysOrder) {
		// The key order has no effect, and the output is always the whole object.
		return this.serialize();
	}

	@Override
	public byte[] serialize() {
		// The text is encoded with the platform default charset.
		return this.message.toString().getBytes();
	}

	public static class ESJSONMessage extends JSONMessage {
		boolean isFieldID = false;
		Map<String, String> fieldMap = null;

		public ESJSONMessage(Map<String, String> fieldMap, boolean isFieldID) {
			this.fieldMap = fieldMap;
			this.isFieldID = isFieldID;
		}

		/**
		 * The parent's putIfNotNull calls put, so its keys are mapped too. get, has and remove
		 * still take keys unmapped.
		 */
		public void put(String key, Object value) {
			key = getField(key);
			if (key == null) {
				return;
			}
			super.put(key, value);
		}

		/**
		 * With isFieldID true, a field absent from fieldMap returns null and put drops it;
		 * fieldMap must then be non-null.
		 */
		public String getField(String field) {
			if (!isFieldID) {
				return field;
			}
			return fieldMap.get(field);
		}
	}

}
