/*
 * Writes a JSONObject as one JSON object through Jackson: serialize walks the keys in insertion
 * order, writing each name and then passing its value to writeValue, which lets the provider pick
 * a serializer by the value's runtime type, so nested containers recurse.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializer for {@link JSONObject}: {@link JSONObject#NULL} is written as null, other values
 * through the provider's serializer for their type.
 */
public class JSONObjectSerializer extends StdSerializer<JSONObject> {

	private static final long serialVersionUID = 1L;
	public static final JSONObjectSerializer INSTANCE = new JSONObjectSerializer();

	public JSONObjectSerializer() {
		super(JSONObject.class);
	}

	@Override
	public void serialize(JSONObject value, JsonGenerator g, SerializerProvider provider) throws IOException {
		g.writeStartObject(value);
		for (String key : value.keySet()) {
			g.writeFieldName(key);
			writeValue(value.opt(key), g, provider);
		}
		g.writeEndObject();
	}

	static void writeValue(Object value, JsonGenerator g, SerializerProvider provider) throws IOException {
		// Compared by identity, because the equals method of NULL would also match Java null,
		// which instead goes to the provider.
		if (value == JSONObject.NULL) {
			g.writeNull();
		} else {
			provider.defaultSerializeValue(value, g);
		}
	}
}
