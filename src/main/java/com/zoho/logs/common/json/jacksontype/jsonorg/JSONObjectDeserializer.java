package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.json.FieldSelection;
import com.zoho.logs.common.json.JSONReadMode;
import com.zoho.logs.common.json.JSONStreamReader;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.Set;

/**
 * Deserializer for {@link JSONObject}.
 */
public class JSONObjectDeserializer extends JSONBaseDeserializer<JSONObject> {

	private static final long serialVersionUID = 1L;
	public static final JSONObjectDeserializer INSTANCE = new JSONObjectDeserializer();

	public JSONObjectDeserializer() {
		super(JSONObject.class);
	}

	/**
	 * The root fields named by ROOT_FIELDS_ATTRIBUTE are the only ones read at this level; nested
	 * objects are read whole.
	 */
	@Override
	public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		@SuppressWarnings("unchecked")
		Set<String> rootFields = (Set<String>) ctxt.getAttribute(ROOT_FIELDS_ATTRIBUTE);
		FieldSelection selection = rootFields == null ? FieldSelection.ALL : FieldSelection.ofRootFields(rootFields);
		if ( JSONReadMode.isLegacyDatabindRead() ) {
			return deserializeLegacy(jp, ctxt, selection);
		}
		JSONObject object = getInstance(ctxt);
		return JSONStreamReader.readObject(jp, object, keyValidator(ctxt), selection);
	}

	/*
	 For individual object element list or map in legacy mode.
	 */
	JSONObject deserializeLegacy(JsonParser jp, DeserializationContext ctxt) throws IOException {
		return deserializeLegacy(jp, ctxt, FieldSelection.ALL);
	}

	private JSONObject deserializeLegacy(JsonParser jp, DeserializationContext ctxt, FieldSelection selection) throws IOException {
		JSONObject object = getInstance(ctxt);
		// The parser may be on START_OBJECT or already on the first FIELD_NAME.
		JsonToken t = jp.currentToken();
		if (t == JsonToken.START_OBJECT) {
			t = jp.nextToken();
		} else if (t != JsonToken.FIELD_NAME && t != JsonToken.END_OBJECT) {
			return (JSONObject) ctxt.handleUnexpectedToken(JSONObject.class, jp);
		}
		for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
			String fieldName = jp.currentName();
			t = jp.nextToken();
			if (!selection.isSelected(fieldName)) {
				jp.skipChildren();
				continue;
			}
			switch (t) {
				case START_ARRAY:
					object.put(fieldName, JSONArrayDeserializer.INSTANCE.deserializeLegacy(jp, ctxt));
					break;

				case START_OBJECT:
					object.put(fieldName, deserializeLegacy(jp, ctxt));
					break;

				case VALUE_STRING:
					object.put(fieldName, jp.getText());
					break;

				// Null values are not stored, as in JSONStreamReader.
				case VALUE_NULL:
					break;

				case VALUE_TRUE:
					object.put(fieldName, Boolean.TRUE);
					break;

				case VALUE_FALSE:
					object.put(fieldName, Boolean.FALSE);
					break;

				case VALUE_NUMBER_INT:
				case VALUE_NUMBER_FLOAT:
					object.put(fieldName, jp.getNumberValue());
					break;

				case VALUE_EMBEDDED_OBJECT:
					object.put(fieldName, jp.getEmbeddedObject());
					break;

				default:
					throw new JsonMappingException(jp, "Unrecognized or unsupported JsonToken type: " +  t);
			}
		}
		return object;
	}

	/**
	 * To use existing {@link JSONObject} object if set as an attribute, otherwise returns new instance.
	 * @param ctxt {@link DeserializationContext}
	 * @return {@link JSONObject} instance
	 */
	@Override
	protected JSONObject getInstance(DeserializationContext ctxt) {
		Object instance = ctxt.getAttribute(INSTANCE_ATTRIBUTE);
		if ( instance instanceof JSONObject ) {
			// Only the outermost object fills the supplied instance; nested ones pick up its key
			// validator through keyValidator(ctxt).
			ctxt.setAttribute(INSTANCE_ATTRIBUTE, null);
			JSONObject object = (JSONObject) instance;
			ctxt.setAttribute(VALIDATOR_ATTRIBUTE, object.getKeyValidator());
			return object;
		}
		return new JSONObject(keyValidator(ctxt));
	}

}
