/*
 * Declares the JSON parsing and serialization operations. Each deserialize method takes a target
 * JSONObject or JSONArray along with a source, which may be a string, a byte array or byte range,
 * a stream, or a file, and returns a container of the same type. The serialize methods turn either
 * container into a string, UTF bytes or Smile binary form.
 */
package com.zoho.logs.common.json;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

public interface JSONLibrary {

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, String string) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, String string, Set<String> keys) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, byte[] bytes) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, byte[] bytes, Set<String> keys) throws IOException;

    /**
     * offset and length pick the slice of bytes to parse.
     */
    JSONObject deserializeAsJSONObject(JSONObject jsonObject, byte[] bytes, int offset, int length) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, byte[] bytes, int offset, int length, Set<String> keys) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, InputStream inputStream) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, File file) throws IOException;

    JSONArray deserializeAsJSONArray(JSONArray jsonArray, String string) throws IOException;

    JSONArray deserializeAsJSONArray(JSONArray jsonArray, byte[] bytes) throws IOException;

    JSONArray deserializeAsJSONArray(JSONArray jsonArray, byte[] bytes, int offset, int length) throws IOException;

    JSONArray deserializeAsJSONArray(JSONArray jsonArray, InputStream inputStream) throws IOException;

    /**
     * Unlike the other readers, this returns an Iterator over parsed values and takes no target
     * container.
     */
    Iterator<Object> deserializeAsIterator(InputStream inputStream) throws IOException;

    JSONArray deserializeAsJSONArray(JSONArray jsonArray, File file) throws IOException;

    String serializeAsString(JSONObject jsonObject) throws IOException;

    byte[] serializeAsByteArray(JSONObject jsonObject) throws IOException;

    /**
     * Smile is Jackson's binary JSON encoding; this returns it in place of textual JSON bytes.
     */
    byte[] serializeAsSmile(JSONObject jsonObject) throws IOException;

    String serializeAsString(JSONArray jsonArray) throws IOException;

    byte[] serializeAsByteArray(JSONArray jsonArray) throws IOException;

    byte[] serializeAsSmile(JSONArray jsonArray) throws IOException;

    /**
     * These two overloads read from a FileWrapper and take a FileAccessVerifyKey with it, unlike
     * the plain File overloads.
     */
    JSONArray deserializeAsJSONArray(JSONArray jsonArray, FileWrapper file, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException;

    JSONObject deserializeAsJSONObject(JSONObject jsonObject, FileWrapper file, FileAccessVerifyRegistrar.FileAccessVerifyKey key) throws IOException;
}
