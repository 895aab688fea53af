/*
 * Reads JSONObject and JSONArray values, and writes those plus ZLMap and ZLList, through Jackson
 * readers and writers that are built once at class load and shared by all calls. The static block
 * builds a text mapper and a Smile mapper, each with JsonOrgModule registered, and takes per-type
 * readers and writers from each. Byte arrays are checked for Smile to choose a reader, while
 * strings, streams and files use the text reader. Every read goes through a private deserialize
 * overload that can fill a caller-supplied instance.
 */
package com.zoho.logs.json;

import com.zoho.logs.common.json.JSONLibrary;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.json.jacksontype.jsonorg.JSONBaseDeserializer;
import com.zoho.logs.json.jacksontype.jsonorg.JsonOrgModule;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectReader;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectWriter;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.SerializationFeature;
import com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Jackson based JSON library implementation, handling both JSON and Smile input.
 * initFailed should be checked before all operations of this library
 */
public class JacksonLibrary implements JSONLibrary {
    private static final Logger LOGGER = Logger.getLogger(JacksonLibrary.class.getName());

    /**
     * Starts true and is cleared only as the last step of the static block, so an exception at any
     * earlier step leaves it true, with some readers and writers possibly set and the rest still
     * null.
     */
    public static boolean initFailed = true;
    /**
     * The configured text mapper; null if the ObjectMapper itself could not be created, but still
     * set when a later setup step failed.
     */
    public static final ObjectMapper MAPPER;
    private static ObjectReader jsonObjReader, jsonArrReader;
    private static ObjectWriter jsonObjWriter, jsonArrWriter, zlMapWriter, zlListWriter;
    private static ObjectMapper smileMapper;
    private static ObjectReader smileJsonObjReader, smileJsonArrReader;
    private static ObjectWriter smileJsonObjWriter, smileJsonArrWriter, smileZlMapWriter, smileZlListWriter;
    /**
     * Created before the static block runs, which does no harm because the class has no instance
     * state and its default constructor touches none of the static readers or writers.
     */
    public static final JacksonLibrary INSTANCE = new JacksonLibrary();

    static {
        // Built in a local so that the final MAPPER is assigned exactly once, after the try,
        // whether setup succeeded or not.
        ObjectMapper mapper = null;
        try {
            mapper = new ObjectMapper().registerModule(new JsonOrgModule());
            // These settings reach only this text mapper and what is taken from it: null map
            // values are left out when writing, raw control characters inside strings are
            // accepted, and unknown properties do not fail a read. Readers and writers are taken
            // after configuring because each captures the mapper's configuration when created.
            mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            jsonObjReader = mapper.readerFor(JSONObject.class);
            jsonObjWriter = mapper.writerFor(JSONObject.class);
            jsonArrReader = mapper.readerFor(JSONArray.class);
            jsonArrWriter = mapper.writerFor(JSONArray.class);
            zlMapWriter = mapper.writerFor(ZLMap.class);
            zlListWriter = mapper.writerFor(ZLList.class);
            // A separate mapper instance, so it gets the module but none of the three settings
            // above; its readers and writers handle binary Smile instead of text.
            smileMapper = new ObjectMapper(new SmileFactory()).registerModule(new JsonOrgModule());
            smileJsonObjReader = smileMapper.readerFor(JSONObject.class);
            smileJsonObjWriter = smileMapper.writerFor(JSONObject.class);
            smileJsonArrReader = smileMapper.readerFor(JSONArray.class);
            smileJsonArrWriter = smileMapper.writerFor(JSONArray.class);
            smileZlMapWriter = smileMapper.writerFor(ZLMap.class);
            smileZlListWriter = smileMapper.writerFor(ZLList.class);
            initFailed = false;
        } catch (Throwable t) {
            // Catching Throwable means the class still loads after any setup error, and failure
            // shows only through initFailed and this log entry.
            LOGGER.log(Level.WARNING, "Error initializing Jackson Library due to ", t);
        }
        MAPPER = mapper;
    }

    /**
     * With no instance the reader builds a fresh result; otherwise a reader copy carrying obj
     * under INSTANCE_ATTRIBUTE is used, so the deserializer's getInstance fills and returns obj
     * itself. withAttribute returns a new reader, leaving the shared one unchanged for later
     * calls. The four overloads below repeat this for other source types.
     */
    private static <T> T deserialize(T obj, ObjectReader reader, File source) throws Exception {
        if (obj == null) {
            return reader.readValue(source);
        }
        return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
    }

    private static <T> T deserialize(T obj, ObjectReader reader, InputStream source) throws Exception {
        if (obj == null) {
            return reader.readValue(source);
        }
        return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
    }

    /**
     * Only length bytes starting at offset are parsed; the rest of the array is ignored.
     */
    private static <T> T deserialize(T obj, ObjectReader reader, byte[] source, int offset, int length) throws Exception {
        if (obj == null) {
            return reader.readValue(source, offset, length);
        }
        return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source, offset, length);
    }

    private static <T> T deserialize(T obj, ObjectReader reader, byte[] source) throws Exception {
        if (obj == null) {
            return reader.readValue(source);
        }
        return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
    }

    private static <T> T deserialize(T obj, ObjectReader reader, String source) throws Exception {
        if (obj == null) {
            return reader.readValue(source);
        }
        return reader.withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, obj).readValue(source);
    }

    /**
     * Values are parsed from the stream as the returned iterator advances, not up front, and the
     * text reader is always used here.
     */
    @Override
    public Iterator<Object> deserializeAsIterator(InputStream source) throws Exception {
        return jsonArrReader.readValues(source);
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, String jsonObjStr) throws Exception {
        return deserialize(obj, jsonObjReader, jsonObjStr);
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA) throws Exception {
        // Smile is detected from the bytes themselves, so one call accepts both encodings;
        // anything not recognised as Smile is parsed as JSON text.
        if (JSONUtil.isSmileFormat(jsonObjBA)) {
            return deserialize(obj, smileJsonObjReader, jsonObjBA);
        }
        return deserialize(obj, jsonObjReader, jsonObjBA);
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] jsonObjBA, int offset, int length) throws Exception {
        // The Smile check starts at offset, matching the slice that is then parsed.
        if (JSONUtil.isSmileFormat(jsonObjBA, offset)) {
            return deserialize(obj, smileJsonObjReader, jsonObjBA, offset, length);
        }
        return deserialize(obj, jsonObjReader, jsonObjBA, offset, length);
    }

    /**
     * Streams and files are not checked for Smile, so they must hold JSON text.
     */
    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, InputStream source) throws Exception {
        return deserialize(obj, jsonObjReader, source);
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, File source) throws Exception {
        return deserialize(obj, jsonObjReader, source);
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, String jsonArrStr) throws Exception {
        return deserialize(obj, jsonArrReader, jsonArrStr);
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA) throws Exception {
        if (JSONUtil.isSmileFormat(jsonArrBA)) {
            return deserialize(obj, smileJsonArrReader, jsonArrBA);
        }
        return deserialize(obj, jsonArrReader, jsonArrBA);
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA, int offset, int length) throws Exception {
        if (JSONUtil.isSmileFormat(jsonArrBA, offset)) {
            return deserialize(obj, smileJsonArrReader, jsonArrBA, offset, length);
        }
        return deserialize(obj, jsonArrReader, jsonArrBA, offset, length);
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, InputStream source) throws Exception {
        return deserialize(obj, jsonArrReader, source);
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, File source) throws Exception {
        return deserialize(obj, jsonArrReader, source);
    }

    @Override
    public String serializeAsString(JSONObject jsonObj) throws Exception {
        return jsonObjWriter.writeValueAsString(jsonObj);
    }

    @Override
    public byte[] serializeAsByteArray(JSONObject jsonObj) throws Exception {
        return jsonObjWriter.writeValueAsBytes(jsonObj);
    }

    /**
     * Returns binary Smile bytes rather than text, taken from the Smile mapper's writer.
     */
    @Override
    public byte[] serializeAsSmile(JSONObject jsonObj) throws JsonProcessingException {
        return smileJsonObjWriter.writeValueAsBytes(jsonObj);
    }

    @Override
    public String serializeAsString(JSONArray jsonArr) throws Exception {
        return jsonArrWriter.writeValueAsString(jsonArr);
    }

    @Override
    public byte[] serializeAsByteArray(JSONArray jsonArr) throws Exception {
        return jsonArrWriter.writeValueAsBytes(jsonArr);
    }

    @Override
    public byte[] serializeAsSmile(JSONArray jsonArr) throws JsonProcessingException {
        return smileJsonArrWriter.writeValueAsBytes(jsonArr);
    }

    /**
     * ZLMap and ZLList are only written by this class, never read; each has a text writer and a
     * Smile writer taken from the two mappers.
     */
    public String serializeAsString(ZLMap map) throws JsonProcessingException {
        return zlMapWriter.writeValueAsString(map);
    }

    public byte[] serializeAsByteArray(ZLMap map) throws JsonProcessingException {
        return zlMapWriter.writeValueAsBytes(map);
    }

    public byte[] serializeAsSmile(ZLMap map) throws JsonProcessingException {
        return smileZlMapWriter.writeValueAsBytes(map);
    }

    public String serializeAsString(ZLList list) throws JsonProcessingException {
        return zlListWriter.writeValueAsString(list);
    }

    public byte[] serializeAsByteArray(ZLList list) throws JsonProcessingException {
        return zlListWriter.writeValueAsBytes(list);
    }

    public byte[] serializeAsSmile(ZLList list) throws JsonProcessingException {
        return smileZlListWriter.writeValueAsBytes(list);
    }
}
