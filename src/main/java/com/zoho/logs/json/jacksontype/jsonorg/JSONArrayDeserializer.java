/*
 * Builds a JSONArray from a Jackson token stream, either filling an instance the caller supplied
 * through the context or creating a new one. deserialize walks tokens up to the matching
 * END_ARRAY, recursing for nested arrays and handing nested objects to JSONObjectDeserializer with
 * the same context. getInstance consumes the supplied instance on first use and records its key
 * validator, so nested arrays are fresh but get that same validator.
 */
package com.zoho.logs.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;

import java.io.IOException;

public class JSONArrayDeserializer extends JSONBaseDeserializer<JSONArray> {

    private static final long serialVersionUID = 1L;

    public static final JSONArrayDeserializer INSTANCE = new JSONArrayDeserializer();

    public JSONArrayDeserializer() {
        super(JSONArray.class);
    }

    /**
     * @param jp The {@link JsonParser} to read the array elements from.
     * @param ctxt The deserialization context holding the target instance and key validator.
     * @return {@link JSONArray}
     * @throws IOException
     */
    public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        // Runs with the parser on the array's START_ARRAY, both at the root and from the recursion
        // below, so each nextToken yields an element or the closing END_ARRAY.
        final JSONArray array = getInstance(ctxt);
        JsonToken t;
        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
            switch (t) {
                case START_ARRAY:
                    // The recursive call runs getInstance again, and since the supplied instance
                    // was already cleared, it gets a new array. Reading [1,[2]] into a supplied
                    // array A puts 1 into A, then appends a new array holding 2.
                    array.put(deserialize(jp, ctxt));
                    break;
                case START_OBJECT:
                    array.put(JSONObjectDeserializer.INSTANCE.deserialize(jp, ctxt));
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
                case VALUE_NUMBER_FLOAT:
                    // getNumberValue keeps the parser's own number type, so 5 arrives as an
                    // Integer and 5000000000 as a Long.
                    array.put(jp.getNumberValue());
                    break;
                case VALUE_EMBEDDED_OBJECT:
                    array.put(jp.getEmbeddedObject());
                    break;
                // These states can not be mapped; input stream
                // is off
                case NOT_AVAILABLE:
                case FIELD_NAME:
                case END_ARRAY:
                case END_OBJECT:
                default:
                    throw ctxt.mappingException("Unrecognized or unsupported JsonToken type: " + t);
            }
        }
        return array;
    }

    protected JSONArray getInstance(DeserializationContext ctxt) {
        Object instance = ctxt.getAttribute(INSTANCE_ATTRIBUTE);
        if (instance instanceof JSONArray) {
            // Cleared at once so nested arrays met later in the same read do not reuse this
            // instance and end up inside themselves.
            ctxt.setAttribute(INSTANCE_ATTRIBUTE, null); //NOSONAR
            JSONArray array = (JSONArray) instance;
            // Recorded so that arrays created later in this read get the supplied array's key
            // validator.
            ctxt.setAttribute(VALIDATOR_ATTRIBUTE, array.getKeyValidator());
            return array;
        }
        // Null when no validator was recorded, and then passed to the constructor as is.
        @SuppressWarnings("unchecked")
        Validator<String, Object> keyValidator = (Validator<String, Object>) ctxt.getAttribute(VALIDATOR_ATTRIBUTE);
        return new JSONArray(keyValidator);
    }
}
