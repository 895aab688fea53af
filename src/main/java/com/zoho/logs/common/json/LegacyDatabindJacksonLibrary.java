/*
 * Replaces every deserialize method of JacksonLibrary with Jackson databind ObjectReaders, while
 * serialization and deserializeAsIterator are inherited unchanged. A caller-supplied target
 * travels to the deserializer as the INSTANCE_ATTRIBUTE reader attribute, and a root field set
 * travels as ROOT_FIELDS_ATTRIBUTE. Byte inputs choose the Smile or JSON reader by inspecting the
 * bytes, and other inputs always use the JSON readers. JacksonLibrary.INSTANCE is an instance of
 * this class when JSONReadMode reports the legacy databind flow.
 */
package com.zoho.logs.common.json;

import com.zoho.logs.common.json.jacksontype.jsonorg.JSONBaseDeserializer;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectReader;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * JacksonLibrary that reads through Jackson databind object readers
 * (the legacy read flow).
 */
final class LegacyDatabindJacksonLibrary extends JacksonLibrary {
	/**
	 * This class is initialized while JacksonLibrary builds INSTANCE. MAPPER and SMILE_MAPPER are
	 * already set at that point because JacksonLibrary's static block comes before INSTANCE.
	 */
	private static final ObjectReader JSON_OBJ_READER = MAPPER.readerFor(JSONObject.class);
	private static final ObjectReader JSON_ARR_READER = MAPPER.readerFor(JSONArray.class);
	private static final ObjectReader SMILE_JSON_OBJ_READER = SMILE_MAPPER.readerFor(JSONObject.class);
	private static final ObjectReader SMILE_JSON_ARR_READER = SMILE_MAPPER.readerFor(JSONArray.class);

	/**
	 * withAttribute returns a new reader, so the shared static readers never carry a caller's
	 * fields. Set.copyOf snapshots the set and throws NullPointerException for a null set or a
	 * null element.
	 */
	private static ObjectReader withRootFields(ObjectReader reader, Set<String> fields) {
		return reader.withAttribute(JSONBaseDeserializer.ROOT_FIELDS_ATTRIBUTE, Set.copyOf(fields));
	}

	/**
	 * Checks for Smile at the given offset, for slice reads.
	 */
	private static ObjectReader objectReaderFor(byte[] source, int offset) {
		return JSONUtil.isSmileFormat(source, offset) ? SMILE_JSON_OBJ_READER : JSON_OBJ_READER;
	}

	/**
	 * With no target, the reader builds a fresh object. Otherwise the target is passed as an
	 * attribute so the deserializer can fill that instance. The overloads below repeat this for
	 * each source type.
	 */
	private static <T> T deserialize(T obj, ObjectReader reader, String source) throws IOException {
		if (obj == null) {
			return reader.readValue(source);
		}
		return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
	}

	private static <T> T deserialize(T obj, ObjectReader reader, byte[] source) throws IOException {
		if (obj == null) {
			return reader.readValue(source);
		}
		return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
	}

	private static <T> T deserialize(T obj, ObjectReader reader, byte[] source, int offset, int length) throws IOException {
		if (obj == null) {
			return reader.readValue(source, offset, length);
		}
		return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source, offset, length);
	}

	private static <T> T deserialize(T obj, ObjectReader reader, InputStream source) throws IOException {
		if (obj == null) {
			return reader.readValue(source);
		}
		return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
	}

	private static <T> T deserialize(T obj, ObjectReader reader, File source) throws IOException {
		if (obj == null) {
			return reader.readValue(source);
		}
		return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, String jsonObjStr) throws IOException {
		return deserialize(obj, JSON_OBJ_READER, jsonObjStr);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, String jsonObjStr, Set<String> fields) throws IOException {
		return deserialize(obj, withRootFields(JSON_OBJ_READER, fields), jsonObjStr);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA) throws IOException {
		// Smile detection here checks from offset 0 of the array.
		return deserialize(obj, JSONUtil.isSmileFormat(jsonObjBA) ? SMILE_JSON_OBJ_READER : JSON_OBJ_READER, jsonObjBA);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, Set<String> fields) throws IOException {
		ObjectReader reader = JSONUtil.isSmileFormat(jsonObjBA) ? SMILE_JSON_OBJ_READER : JSON_OBJ_READER;
		return deserialize(obj, withRootFields(reader, fields), jsonObjBA);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, int offset, int length) throws IOException {
		return deserialize(obj, objectReaderFor(jsonObjBA, offset), jsonObjBA, offset, length);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, int offset, int length, Set<String> fields) throws IOException {
		// Field selection is layered on top of the reader chosen for the slice's format, so Smile
		// slices can be filtered too.
		return deserialize(obj, withRootFields(objectReaderFor(jsonObjBA, offset), fields), jsonObjBA, offset, length);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, InputStream source) throws IOException {
		// Streams, files and wrapped files have no Smile detection and always use the JSON reader.
		return deserialize(obj, JSON_OBJ_READER, source);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, File source) throws IOException {
		return deserialize(obj, JSON_OBJ_READER, source);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, FileWrapper source, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException {
		// The access check comes before the reader opens the wrapped file, as in the parent class.
		IOUtil.ensureAccessVerifiedForFile(source, key);
		return deserialize(obj, JSON_OBJ_READER, source);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, String jsonArrStr) throws IOException {
		return deserialize(obj, JSON_ARR_READER, jsonArrStr);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA) throws IOException {
		return deserialize(obj, JSONUtil.isSmileFormat(jsonArrBA) ? SMILE_JSON_ARR_READER : JSON_ARR_READER, jsonArrBA);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA, int offset, int length) throws IOException {
		// Detects from offset, matching objectReaderFor for objects.
		ObjectReader reader = JSONUtil.isSmileFormat(jsonArrBA, offset) ? SMILE_JSON_ARR_READER : JSON_ARR_READER;
		return deserialize(obj, reader, jsonArrBA, offset, length);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, InputStream source) throws IOException {
		return deserialize(obj, JSON_ARR_READER, source);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, File source) throws IOException {
		return deserialize(obj, JSON_ARR_READER, source);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, FileWrapper source, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException {
		IOUtil.ensureAccessVerifiedForFile(source, key);
		return deserialize(obj, JSON_ARR_READER, source);
	}
}
