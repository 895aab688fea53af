package com.zoho.logs.common.json;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

/**
 * Fills jsonorg objects and arrays from a Jackson parser token by token. keyValidator is handed to
 * every nested container it creates.
 */
public final class JSONStreamReader {

    private JSONStreamReader() { }

    /**
     * The parser may be on START_OBJECT or on the first FIELD_NAME. On return it is on END_OBJECT.
     * An empty object leaves o unchanged.
     */
    public static JSONObject readObject(JsonParser jp, JSONObject o, Validator<String, Object> keyValidator,
                                        FieldSelection selection) throws IOException {
        // The identity check lets the select-all case skip per-field lookups.
        final boolean isSelectAll = selection == FieldSelection.ALL;
        // jp's current token may already be START_OBJECT
        JsonToken t = jp.currentToken();
        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }
        // At this point we are currently at the first FIELD_NAME so just traverse and populate 'o' until we encounter END_OBJECT
        for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
            String fieldName = jp.currentName();

            // move to next token after field name
            t = jp.nextToken();
            // skipChildren does nothing for a scalar and moves a container to its matching end
            // token. Either way, the loop's nextToken lands on the next field.
            if (!isSelectAll && !selection.isSelected(fieldName)) {
                jp.skipChildren();
                continue;
            }

            // A JSONException from put is rethrown as a Jackson mapping error that carries the
            // parser location.
            try {
                switch (t) {
                    case START_ARRAY:
                        o.put(fieldName, readArray(jp, new JSONArray(keyValidator), keyValidator, childOf(selection, isSelectAll, fieldName)));
                        // Current token is now END_ARRAY
                        continue;
                    case START_OBJECT:
                        o.put(fieldName, readObject(jp, new JSONObject(keyValidator), keyValidator, childOf(selection, isSelectAll, fieldName)));
                        // Current token is now END_OBJECT
                        continue;
                    case VALUE_STRING:
                        o.put(fieldName, jp.getText());
                        // jp's current token is fieldValue
                        continue;
                    case VALUE_NULL:
                        // Null values are not stored in the object
                        continue;
                    case VALUE_TRUE:
                        o.put(fieldName, Boolean.TRUE);
                        // jp's current token is fieldValue
                        continue;
                    case VALUE_FALSE:
                        o.put(fieldName, Boolean.FALSE);
                        // jp's current token is fieldValue
                        continue;
                    // getNumberValue keeps the parser's own numeric type, such as Integer, Long or
                    // BigInteger.
                    case VALUE_NUMBER_INT:
                        o.put(fieldName, jp.getNumberValue());
                        // jp's current token is fieldValue
                        continue;
                    case VALUE_NUMBER_FLOAT:
                        o.put(fieldName, jp.getNumberValue());
                        // jp's current token is fieldValue
                        continue;
                    case VALUE_EMBEDDED_OBJECT:
                        o.put(fieldName, jp.getEmbeddedObject());
                        // jp's current token is fieldValue
                        continue;
                    default:
                        break;
                }
            } catch (JSONException ex) {
                throw new JsonMappingException(jp, "Failed to construct JSONObject: " + ex.getMessage());
            }

            // Reached only when the value token matched no case above.
            throw new JsonMappingException(jp, "Urecognized or unsupported JsonToken type: " + t);

        }
        return o;
    }

    /**
     * The parser must be on START_ARRAY, and on return it is on END_ARRAY. selection is passed
     * down unchanged, so objects inside the array are filtered like the array field itself.
     */
    public static JSONArray readArray(JsonParser jp, JSONArray a, Validator<String, Object> keyValidator,
                                      FieldSelection selection) throws IOException {
        // At this point we are currently at the first JsonToken so just traverse and populate {JSONArray} 'a' until we encounter END_ARRAY
        for (JsonToken t; (t = jp.nextToken()) != JsonToken.END_ARRAY;) {
            switch (t) {
                case START_ARRAY:
                    a.put(readArray(jp, new JSONArray(keyValidator), keyValidator, selection));
                    // Current token is now END_ARRAY
                    continue;
                case START_OBJECT:
                    a.put(readObject(jp, new JSONObject(keyValidator), keyValidator, selection));
                    // Current token is now END_OBJECT
                    continue;
                case VALUE_STRING:
                    a.put(jp.getText());
                    // jp's current token is fieldValue
                    continue;
                case VALUE_NULL:
                    // Unlike readObject, nulls are kept as JSONObject.NULL so later elements keep
                    // their indexes.
                    a.put(JSONObject.NULL);
                    // jp's current token is fieldValue
                    continue;
                case VALUE_TRUE:
                    a.put(Boolean.TRUE);
                    // jp's current token is fieldValue
                    continue;
                case VALUE_FALSE:
                    a.put(Boolean.FALSE);
                    // jp's current token is fieldValue
                    continue;
                case VALUE_NUMBER_INT:
                    a.put(jp.getNumberValue());
                    // jp's current token is fieldValue
                    continue;
                case VALUE_NUMBER_FLOAT:
                    a.put(jp.getNumberValue());
                    // jp's current token is fieldValue
                    continue;
                case VALUE_EMBEDDED_OBJECT:
                    a.put(jp.getEmbeddedObject());
                    // jp's current token is fieldValue
                    continue;
                default:
                    throw new JsonMappingException(jp, "Unrecognized or unsupported JsonToken type: " + t);
            }
        }
        return a;
    }

    /**
     * With select-all, the same selection is reused instead of calling child for each field.
     */
    private static FieldSelection childOf(FieldSelection selection, boolean isSelectAll, String fieldName) {
        return isSelectAll ? selection : selection.child(fieldName);
    }
}
