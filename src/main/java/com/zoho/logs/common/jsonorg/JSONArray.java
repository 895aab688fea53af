package com.zoho.logs.common.jsonorg;

import com.zoho.logs.common.util.Validator;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar.FileAccessVerifyKey;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered sequence of values (see {@link JSONObject} for the value types). The key validator is
 * handed to the JSONObjects created while parsing or wrapping a Map.
 */
public class JSONArray implements Iterable<Object> {

    private final List<Object> list = new ArrayList<>();
    private final Validator<String, Object> keyValidator;

    public JSONArray() {
        this((Validator<String, Object>) null);
    }

    public JSONArray(Validator<String, Object> keyValidator) {
        this.keyValidator = keyValidator;
    }

    public JSONArray(String source) {
        this(new JSONTokener(source, null));
    }

    public JSONArray(InputStream source) {
        this(new JSONTokener(source, null));
    }

    public JSONArray(File source) {
        this(new JSONTokener(source));
    }

    public JSONArray(FileWrapper source, FileAccessVerifyKey key) throws IOException {
        this(JSONTokener.accessVerified(source, key));
    }

    private JSONArray(JSONTokener x) {
        this(x.keyValidator());
        put(this, x);
    }

    /**
     * Takes the elements of a Collection or a Java array, or parses a String.
     */
    public JSONArray(Object source) {
        this();
        if (source instanceof String) {
            put(this, new JSONTokener((String) source, null));
        } else if (source instanceof Collection) {
            ((Collection<?>) source).forEach(this::put);
        } else if (source != null && source.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(source); i < n; i++) {
                put(Array.get(source, i));
            }
        } else {
            throw new JSONException("JSONArray initial value should be a string or collection or array.");
        }
    }

    /**
     * Parses the tokener's text into target, after target's existing elements.
     */
    public static void put(JSONArray target, JSONTokener x) {
        x.read(target);
    }

    /**
     * Appends the value; null is stored as {@link JSONObject#NULL}, Maps and Collections as
     * JSONObject and JSONArray.
     */
    public JSONArray put(Object value) {
        list.add(value == null ? JSONObject.NULL : JSONObject.wrap(value, keyValidator));
        return this;
    }

    /**
     * Sets the value at index, filling any gap before it with {@link JSONObject#NULL}.
     */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        while (list.size() <= index) {
            list.add(JSONObject.NULL);
        }
        list.set(index, value == null ? JSONObject.NULL : JSONObject.wrap(value, keyValidator));
        return this;
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) {
        Object value = index < 0 || index >= list.size() ? null : list.get(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(index, "String");
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw wrongType(index, "JSONObject");
    }

    private static JSONException wrongType(int index, String type) {
        return new JSONException("JSONArray[" + index + "] is not a " + type + ".");
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    /**
     * Nested JSONObjects become Maps and JSONArrays Lists; NULL becomes null.
     */
    public List<Object> toList() {
        List<Object> result = new ArrayList<>(list.size());
        list.forEach(v -> result.add(unwrap(v)));
        return result;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            o.keySet().forEach(k -> map.put(k, unwrap(o.opt(k))));
            return map;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toList();
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    public Validator<String, Object> getKeyValidator() {
        return keyValidator;
    }

    @Override
    public String toString() {
        try {
            return toString(0);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * JSON text with indentFactor spaces a level; compact when indentFactor is below 1.
     */
    public String toString(int indentFactor) throws IOException {
        return JSONTokener.write(this, indentFactor);
    }
}
