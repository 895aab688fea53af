/*
 * Converts between the org.json-style JSONObject/JSONArray types and JSON or Smile bytes, text,
 * streams and files. Two mappers, one text-JSON and one Smile, are built once in the static block,
 * and their writers and factories are cached in static finals that every instance shares. Reads
 * open a parser from the chosen factory and pass it to readObject or readArray, which check the
 * first token and hand the rest to JSONStreamReader. Byte arrays pick the Smile or JSON factory by
 * inspecting the bytes, while strings, streams and files always go through the JSON factory.
 */
package com.zoho.logs.common.json;

import com.zoho.logs.common.json.jacksontype.jsonorg.JsonOrgModule;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;
import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.json.JsonReadFeature;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectReader;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectWriter;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default JacksonLibrary that reads JSON and Smile input through a streaming parser.
 */
public class JacksonLibrary implements JSONLibrary {
	/**
	 * Only the static initializer writes to this logger: a severe entry when setup fails, and an
	 * info entry naming the active read flow.
	 */
	private static final Logger LOGGER = Logger.getLogger(JacksonLibrary.class.getName());
	/**
	 * Message for the MismatchedInputException thrown when the parser finds no first token.
	 */
	private static final String NO_CONTENT = "No content to map due to end-of-input";
	public static final ObjectMapper MAPPER;
	private static final ObjectWriter JSON_OBJ_WRITER;
	private static final ObjectWriter JSON_ARR_WRITER;
	private static final ObjectReader JSON_ARR_READER;
	public static final ObjectMapper SMILE_MAPPER;
	private static final ObjectWriter SMILE_JSON_OBJ_WRITER;
	private static final ObjectWriter SMILE_JSON_ARR_WRITER;
	private static final JsonFactory JSON_FACTORY;
	private static final JsonFactory SMILE_FACTORY;

	static {
		// Locals hold each built component so that every static final is assigned exactly once,
		// after the try, and assignment stays definite even though the catch always throws.
		ObjectMapper mapper;
		ObjectWriter tempJsonObjWriter;
		ObjectReader tempJsonArrReader;
		ObjectWriter tempJsonArrWriter;
		ObjectMapper tempSmileMapper;
		ObjectWriter tempSmileJsonObjWriter;
		ObjectWriter tempSmileJsonArrWriter;
		try {
			mapper = new ObjectMapper().registerModule(new JsonOrgModule());
			// For Map values, a null Map property is omitted on write, and so is any entry whose
			// value is null.
			mapper.configOverride(Map.class).setInclude(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));
			// Accept unescaped control characters inside JSON strings as they are.
			mapper.getFactory().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature());

			// Unknown properties no longer fail databind reads. This affects MAPPER's readers,
			// such as JSON_ARR_READER, but not the direct parser path.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

			tempJsonObjWriter = mapper.writerFor(JSONObject.class);
			tempJsonArrReader = mapper.readerFor(JSONArray.class);
			tempJsonArrWriter = mapper.writerFor(JSONArray.class);

			// The Smile mapper registers the same JsonOrgModule. The inclusion, control-character
			// and unknown-property settings above are applied to MAPPER only.
			tempSmileMapper = new ObjectMapper(new SmileFactory()).registerModule(new JsonOrgModule());
			tempSmileJsonObjWriter = tempSmileMapper.writerFor(JSONObject.class);
			tempSmileJsonArrWriter = tempSmileMapper.writerFor(JSONArray.class);
		}
		catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "Critical: Jackson Library initialization failed", t);
			// Rethrowing as ExceptionInInitializerError makes loading the class fail, so no
			// instance can exist with unassigned writers.
			throw new ExceptionInInitializerError("Jackson Library initialization failed: " + t.getMessage());
		}
		MAPPER = mapper;
		JSON_OBJ_WRITER = tempJsonObjWriter;
		JSON_ARR_READER = tempJsonArrReader;
		JSON_ARR_WRITER = tempJsonArrWriter;
		SMILE_MAPPER = tempSmileMapper;
		SMILE_JSON_OBJ_WRITER = tempSmileJsonObjWriter;
		SMILE_JSON_ARR_WRITER = tempSmileJsonArrWriter;
		// Parsers created from this factory carry the features enabled on MAPPER's factory above,
		// including unescaped control characters.
		JSON_FACTORY = MAPPER.getFactory();
		SMILE_FACTORY = SMILE_MAPPER.getFactory();
		LOGGER.log(Level.INFO, "JSON read flow: {0}.", JSONReadMode.isLegacyDatabindRead() ? "legacy databind" : "direct parser");
	}

	/**
	 * Singleton Instance of JacksonLibrary.
	 */
	public static final JacksonLibrary INSTANCE = JSONReadMode.isLegacyDatabindRead() ? new LegacyDatabindJacksonLibrary() : new JacksonLibrary();

	/**
	 * Takes ownership of the parser and closes it on every exit, including exceptions. It returns
	 * null for a literal JSON null and throws when the input has no tokens at all.
	 */
	private static JSONObject readObject(JSONObject obj, JsonParser parser, FieldSelection selection) throws IOException {
		try (JsonParser jp = parser) {
			// A null first token means the input is empty or holds only whitespace.
			if (jp.nextToken() == null) {
				throw MismatchedInputException.from(jp, JSONObject.class, NO_CONTENT);
			}
			// A top-level null returns null and leaves any caller-supplied obj untouched.
			if (jp.currentToken() == JsonToken.VALUE_NULL) {
				return null;
			}
			// When the caller passes an object, it is filled in place rather than replaced. The
			// target's own key validator is handed down so that nested reads apply the same key
			// rules.
			JSONObject target = obj == null ? new JSONObject() : obj;
			return JSONStreamReader.readObject(jp, target, target.getKeyValidator(), selection);
		}
	}

	/**
	 * Mirrors readObject for arrays, with the same ownership, null and empty-input rules. Arrays
	 * have no field selection, so FieldSelection.ALL is always used.
	 */
	private static JSONArray readArray(JSONArray obj, JsonParser parser) throws IOException {
		try (JsonParser jp = parser) {
			if (jp.nextToken() == null) {
				throw MismatchedInputException.from(jp, JSONArray.class, NO_CONTENT);
			}
			if (jp.currentToken() == JsonToken.VALUE_NULL) {
				return null;
			}
			JSONArray target = obj == null ? new JSONArray() : obj;
			return JSONStreamReader.readArray(jp, target, target.getKeyValidator(), FieldSelection.ALL);
		}
	}

	/**
	 * Smile detection at offset 0, for whole-array inputs.
	 */
	private static JsonFactory factoryFor(byte[] source) {
		return factoryFor(source, 0);
	}

	private static JsonFactory factoryFor(byte[] source, int offset) {
		return JSONUtil.isSmileFormat(source, offset) ? SMILE_FACTORY : JSON_FACTORY;
	}

	/**
	 * Detects the format at offset rather than 0, so a Smile payload that starts partway into a
	 * buffer still gets the Smile factory.
	 */
	private static JsonParser parserFor(byte[] source, int offset, int length) throws IOException {
		return factoryFor(source, offset).createParser(source, offset, length);
	}

	@Override
	public Iterator<Object> deserializeAsIterator(InputStream source) throws IOException {
		// Uses the databind array reader rather than the streaming parser, so this path is the
		// same in both read modes.
		return JSON_ARR_READER.readValues(source);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, String jsonObjStr) throws IOException {
		return readObject(obj, JSON_FACTORY.createParser(jsonObjStr), FieldSelection.ALL);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, String jsonObjStr, Set<String> fields) throws IOException {
		// The field set becomes a root-level FieldSelection, which readObject passes to
		// JSONStreamReader.
		return readObject(obj, JSON_FACTORY.createParser(jsonObjStr), FieldSelection.ofRootFields(fields));
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA) throws IOException {
		return readObject(obj, factoryFor(jsonObjBA).createParser(jsonObjBA), FieldSelection.ALL);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, Set<String> fields) throws IOException {
		return readObject(obj, factoryFor(jsonObjBA).createParser(jsonObjBA), FieldSelection.ofRootFields(fields));
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, int offset, int length) throws IOException {
		return readObject(obj, parserFor(jsonObjBA, offset, length), FieldSelection.ALL);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, int offset, int length, Set<String> fields) throws IOException {
		return readObject(obj, parserFor(jsonObjBA, offset, length), FieldSelection.ofRootFields(fields));
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, InputStream source) throws IOException {
		// Stream and file inputs skip Smile detection and are always parsed as text JSON.
		return readObject(obj, JSON_FACTORY.createParser(source), FieldSelection.ALL);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, File source) throws IOException {
		return readObject(obj, JSON_FACTORY.createParser(source), FieldSelection.ALL);
	}

	@Override
	public JSONObject deserializeAsJSONObject(JSONObject obj, FileWrapper source, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException {
		// The access check runs before the parser is created, so the file is opened only once the
		// check has returned.
		IOUtil.ensureAccessVerifiedForFile(source, key);
		return readObject(obj, JSON_FACTORY.createParser(source), FieldSelection.ALL);
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, String jsonArrStr) throws IOException {
		return readArray(obj, JSON_FACTORY.createParser(jsonArrStr));
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA) throws IOException {
		return readArray(obj, factoryFor(jsonArrBA).createParser(jsonArrBA));
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA, int offset, int length) throws IOException {
		// Same as parserFor: format detection starts at offset, and only the given slice is
		// parsed.
		return readArray(obj, factoryFor(jsonArrBA, offset).createParser(jsonArrBA, offset, length));
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, InputStream source) throws IOException {
		return readArray(obj, JSON_FACTORY.createParser(source));
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, File source) throws IOException {
		return readArray(obj, JSON_FACTORY.createParser(source));
	}

	@Override
	public JSONArray deserializeAsJSONArray(JSONArray obj, FileWrapper source, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException {
		IOUtil.ensureAccessVerifiedForFile(source, key);
		return readArray(obj, JSON_FACTORY.createParser(source));
	}

	@Override
	public String serializeAsString(JSONObject jsonObj) throws IOException {
		// The cached writer is bound to JSONObject and uses MAPPER's configuration, including
		// NON_NULL inclusion for maps.
		return JSON_OBJ_WRITER.writeValueAsString(jsonObj);
	}

	@Override
	public byte[] serializeAsByteArray(JSONObject jsonObj) throws IOException {
		return JSON_OBJ_WRITER.writeValueAsBytes(jsonObj);
	}

	@Override
	public byte[] serializeAsSmile(JSONObject jsonObj) throws JsonProcessingException {
		// Produces Smile binary through SMILE_MAPPER. The output begins with whatever header Smile
		// writes, which JSONUtil.isSmileFormat can then check on the way back in.
		return SMILE_JSON_OBJ_WRITER.writeValueAsBytes(jsonObj);
	}

	@Override
	public String serializeAsString(JSONArray jsonArr) throws IOException {
		return JSON_ARR_WRITER.writeValueAsString(jsonArr);
	}

	@Override
	public byte[] serializeAsByteArray(JSONArray jsonArr) throws IOException {
		return JSON_ARR_WRITER.writeValueAsBytes(jsonArr);
	}

	@Override
	public byte[] serializeAsSmile(JSONArray jsonArr) throws JsonProcessingException {
		return SMILE_JSON_ARR_WRITER.writeValueAsBytes(jsonArr);
	}
}
