/*
 * Lets Jackson write a JSONArray as a JSON array by handing each element to
 * JSONObjectSerializer.writeValue. Nested objects, arrays and scalars are therefore encoded the
 * same way inside arrays as inside objects.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializer for {@link JSONArray}, writing elements as {@link JSONObjectSerializer} writes values.
 */
public class JSONArraySerializer extends StdSerializer<JSONArray> {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared instance; the serializer keeps no per-call state.
	 */
	public static final JSONArraySerializer INSTANCE = new JSONArraySerializer();

	public JSONArraySerializer() {
		super(JSONArray.class);
	}

	@Override
	public void serialize(JSONArray value, JsonGenerator g, SerializerProvider provider) throws IOException {
		// Passes the array and its length, so the generator knows the current value and the
		// element count up front.
		g.writeStartArray(value, value.length());
		for (Object element : value) {
			JSONObjectSerializer.writeValue(element, g, provider);
		}
		g.writeEndArray();
	}
}
