/*
 * Adapts the in-house JSONObject and JSONArray types to the JSONLibrary interface. Every parse
 * overload fills a JSONObject or JSONArray passed in by the caller and returns that same instance.
 * Byte arrays are decoded to a String and files are opened as streams. Each path ends in a
 * JSONTokener, built with the target's key validator, that is handed to the static put. Input
 * streams are closed after parsing, whether or not it succeeds. Serialization goes through
 * toString(0), plus UTF-8 encoding for the byte forms, and Smile output always throws
 * UnsupportedOperationException.
 */
package com.zoho.logs.common.json;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.jsonorg.JSONTokener;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

public class JsonOrgLibrary implements JSONLibrary {

    /**
     * The class holds no fields, so this shared INSTANCE and any newly constructed object behave
     * the same.
     */
    public static final JsonOrgLibrary INSTANCE = new JsonOrgLibrary();

    public JsonOrgLibrary() {

    }

    /**
     * Parses the whole stream into a fresh JSONArray before iterating. The full array is therefore
     * held in memory, and the stream is already closed when the iterator is returned.
     */
    public Iterator<Object> deserializeAsIterator(InputStream source) {
        JSONArray array = new JSONArray();
        array = deserializeAsJSONArray(array, source);
        return array.iterator();
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, String source) {
        // The target's key validator goes into the tokener, so the key checks set up on obj apply
        // while its fields are filled.
        JSONObject.put(obj, new JSONTokener(source, obj.getKeyValidator()));
        return obj;
    }

    /**
     * Only the named root fields of source are read; nested values are read whole.
     */
    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, String source, Set<String> keys) {
        JSONObject.put(obj, new JSONTokener(source, obj.getKeyValidator(), keys));
        return obj;
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] source) {
        // The bytes are decoded as UTF-8.
        return deserializeAsJSONObject(obj, new String(source, StandardCharsets.UTF_8));
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] source, int offset, int length) {
        // Only length bytes starting at offset are decoded. The String constructor throws
        // IndexOutOfBoundsException when that range falls outside the array.
        return deserializeAsJSONObject(obj, new String(source, offset, length, StandardCharsets.UTF_8));
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] source, Set<String> keys) {
        // Decoded as UTF-8, then only the named root fields are kept, as in the String overload.
        return deserializeAsJSONObject(obj, new String(source, StandardCharsets.UTF_8), keys);
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, byte[] source, int offset, int length, Set<String> keys) {
        return deserializeAsJSONObject(obj, new String(source, offset, length, StandardCharsets.UTF_8), keys);
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, InputStream source) {
        try {
            JSONObject.put(obj, new JSONTokener(source, obj.getKeyValidator()));
            return obj;
        } finally {
            // Runs even when parsing throws, so the caller gives up ownership of source once it is
            // passed in.
            IOUtil.closeSilently(source);
        }
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, File source) throws IOException {
        // The file is opened here and parsed by the stream overload. fis is closed both there and
        // in this finally, each time through closeSilently.
        FileInputStream fis = new FileInputStream(source);
        try {
            return deserializeAsJSONObject(obj, fis);
        } finally {
            IOUtil.closeSilently(fis);
        }
    }

    @Override
    public JSONObject deserializeAsJSONObject(JSONObject obj, FileWrapper source, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException {
        // Access is verified before the file is opened.
        IOUtil.ensureAccessVerifiedForFile(source, key);
        return deserializeAsJSONObject(obj, (File) source);
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, String source) {
        JSONArray.put(obj, new JSONTokener(source, obj.getKeyValidator()));
        return obj;
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA) {
        return deserializeAsJSONArray(obj, new String(jsonArrBA, StandardCharsets.UTF_8));
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, byte[] jsonArrBA, int offset, int length) {
        return deserializeAsJSONArray(obj, new String(jsonArrBA, offset, length, StandardCharsets.UTF_8));
    }    

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, InputStream source) {
        try {
            JSONArray.put(obj, new JSONTokener(source, obj.getKeyValidator()));
            return obj;
        } finally {
            IOUtil.closeSilently(source);
        }
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, File source) throws IOException {
        FileInputStream fis = new FileInputStream(source);
        try {
            return deserializeAsJSONArray(obj, fis);
        } finally {
            IOUtil.closeSilently(fis);
        }
    }

    @Override
    public JSONArray deserializeAsJSONArray(JSONArray obj, FileWrapper source, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException {
        // As in the JSONObject overload, the wrapper is parsed as a plain File only after the
        // check returns.
        IOUtil.ensureAccessVerifiedForFile(source, key);
        return deserializeAsJSONArray(obj, (File) source);
    }

    @Override
    public String serializeAsString(JSONObject jsonObj) throws IOException {
        return jsonObj.toString(0);
    }

    @Override
    public byte[] serializeAsByteArray(JSONObject jsonObj) throws IOException {
        // Encoded as UTF-8, the same charset the byte[] parse overloads decode with.
        return serializeAsString(jsonObj).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] serializeAsSmile(JSONObject jsonObj) throws UnsupportedOperationException {
        // Always throws, whatever jsonObj holds.
        throw new UnsupportedOperationException("Smile serialization not supported!");
    }

    @Override
    public String serializeAsString(JSONArray jsonArr) throws IOException {
        return jsonArr.toString(0);
    }

    @Override
    public byte[] serializeAsByteArray(JSONArray jsonArr) throws IOException {
        return serializeAsString(jsonArr).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] serializeAsSmile(JSONArray jsonArr) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Smile serialization not supported!");
    }

}
