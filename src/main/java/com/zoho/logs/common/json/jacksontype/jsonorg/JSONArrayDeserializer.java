/*
 * Reads a JSON array from a Jackson parser into a JSONArray, either by handing the parser to
 * JSONStreamReader or, when JSONReadMode reports legacy databind reading, by walking the tokens
 * here. Both paths take the key validator from the DeserializationContext attribute defined in the
 * base class. The legacy path recurses for nested arrays and calls JSONObjectDeserializer for
 * nested objects. A JSONArray left in the context attribute becomes the result of the first array
 * read, then is cleared so inner arrays get fresh instances.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.json.FieldSelection;
import com.zoho.logs.common.json.JSONReadMode;
import com.zoho.logs.common.json.JSONStreamReader;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

/**
 * Deserializer for {@link JSONArray}.
 */
public class JSONArrayDeserializer extends JSONBaseDeserializer<JSONArray> {
	
	private static final long serialVersionUID = 1L;
	public static final JSONArrayDeserializer INSTANCE = new JSONArrayDeserializer();
	
	public JSONArrayDeserializer() {
		super(JSONArray.class);
	}
	
	@Override
	public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		if ( JSONReadMode.isLegacyDatabindRead() ) {
			return deserializeLegacy(jp, ctxt);
		}
		Validator<String, Object> keyValidator = keyValidator(ctxt);
		return JSONStreamReader.readArray(jp, new JSONArray(keyValidator), keyValidator, FieldSelection.ALL);
	}
	
	/*
	 For individual array element list or map in legacy mode.
	 */
	JSONArray deserializeLegacy(JsonParser jp, DeserializationContext ctxt) throws IOException{
		JSONArray array = getInstance(ctxt);
		JsonToken t;
		// The caller must already have consumed START_ARRAY, since nextToken here begins at the
		// first element; a nested START_ARRAY recurses and returns once its own END_ARRAY is read.
		while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
			switch (t) {
				case START_ARRAY:
					array.put(deserializeLegacy(jp, ctxt));
					break;
					
				case START_OBJECT:
					array.put(JSONObjectDeserializer.INSTANCE.deserializeLegacy(jp, ctxt));
					break;

				case VALUE_STRING:
					array.put(jp.getText());
					break;
					
				case VALUE_NULL:
					array.put(JSONObject.NULL);
					break;

				case VALUE_TRUE:
					array.put(Boolean.TRUE);
					break;

				case VALUE_FALSE:
					array.put(Boolean.FALSE);
					break;

				case VALUE_NUMBER_INT:
					array.put(jp.getNumberValue());
					break;

				case VALUE_NUMBER_FLOAT:
					array.put(jp.getNumberValue());
					break;

				case VALUE_EMBEDDED_OBJECT:
					array.put(jp.getEmbeddedObject());
					break;

				default:
					throw new JsonMappingException(jp, "Unrecognized or unsupported JsonToken type: " +  t);
			}
		}
		return array;
	}

	/**
	 * To use existing {@link JSONArray} object if set as an attribute, otherwise returns new instance.
	 * @param ctxt {@link DeserializationContext}
	 * @return {@link JSONArray} instance
	 */
	@Override
	protected JSONArray getInstance(DeserializationContext ctxt) {
		Object instance = ctxt.getAttribute(INSTANCE_ATTRIBUTE);
		if ( instance instanceof JSONArray ) {
			// Clearing the attribute lets only the outermost call reuse the given array, so arrays
			// read later get new instances; publishing its validator makes those and nested
			// objects use the same one.
			ctxt.setAttribute(INSTANCE_ATTRIBUTE, null);
			JSONArray array = (JSONArray) instance;
			ctxt.setAttribute(VALIDATOR_ATTRIBUTE, array.getKeyValidator());
			return array;
		}
		return new JSONArray(keyValidator(ctxt));
	}
	
}
