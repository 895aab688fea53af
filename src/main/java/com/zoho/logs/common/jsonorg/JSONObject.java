package com.zoho.logs.common.jsonorg;

import com.zoho.logs.common.util.Validator;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar.FileAccessVerifyKey;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unordered-by-contract map of keys to values (String, Number, Boolean, JSONObject, JSONArray or
 * {@link #NULL}), kept in insertion order. When a key validator is set, every key put goes through
 * it: the key stored is the validator's result, and a null result drops the entry. Containers
 * created while parsing or wrapping a Map or Collection get the same validator. isModified tells
 * whether entries were put or removed since the object was parsed or resetModifiedFlag was called.
 */
public class JSONObject {

    private static final class Null {
        @Override
        public boolean equals(Object o) {
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    /**
     * Stands for a JSON null value, which Java null cannot (putting null removes the key).
     */
    public static final Object NULL = new Null();

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Validator<String, Object> keyValidator;
    private boolean modified;

    public JSONObject() {
        this((Validator<String, Object>) null);
    }

    public JSONObject(Validator<String, Object> keyValidator) {
        this.keyValidator = keyValidator;
    }

    public JSONObject(String source) {
        this(source, null);
    }

    public JSONObject(String source, Validator<String, Object> keyValidator) {
        this(new JSONTokener(source, keyValidator));
    }

    /**
     * Reads JSON text or, when the bytes start with the Smile header, Smile.
     */
    public JSONObject(byte[] source) {
        this(source, null);
    }

    public JSONObject(byte[] source, Validator<String, Object> keyValidator) {
        this(new JSONTokener(source, 0, source.length, keyValidator));
    }

    /**
     * Reads the buffer's remaining bytes without moving its position.
     */
    public JSONObject(ByteBuffer source) {
        this(bytesOf(source));
    }

    private static byte[] bytesOf(ByteBuffer source) {
        byte[] bytes = new byte[source.remaining()];
        source.duplicate().get(bytes);
        return bytes;
    }

    public JSONObject(InputStream source) {
        this(new JSONTokener(source, null));
    }

    public JSONObject(File source) {
        this(new JSONTokener(source));
    }

    public JSONObject(FileWrapper source, FileAccessVerifyKey key) throws IOException {
        this(JSONTokener.accessVerified(source, key));
    }

    private JSONObject(JSONTokener x) {
        this(x.keyValidator());
        put(this, x);
        modified = false;
    }

    /**
     * Entries with a null value are left out; nested Maps and Collections become JSONObjects and
     * JSONArrays.
     */
    public JSONObject(Map<?, ?> map) {
        this();
        map.forEach((k, v) -> put(String.valueOf(k), v));
    }

    /**
     * One entry per public getter of the bean (getX or isX, no parameters), named after the
     * property with its first letter in lower case. Getters that return null or fail are skipped.
     */
    public JSONObject(Object bean) {
        this();
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
                continue;
            }
            try {
                put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), m.invoke(bean));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not a readable property
            }
        }
    }

    /**
     * Parses the tokener's text into target, keeping target's existing entries.
     */
    public static void put(JSONObject target, JSONTokener x) {
        x.read(target);
    }

    /**
     * A null value removes the key. Maps and Collections are stored as JSONObject and JSONArray.
     */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("Null key.");
        }
        Object validKey = keyValidator == null ? key : keyValidator.validate(key);
        if (validKey == null) {
            return this;
        }
        if (value == null) {
            remove(validKey.toString());
        } else {
            map.put(validKey.toString(), wrap(value, keyValidator));
            modified = true;
        }
        return this;
    }

    static Object wrap(Object value, Validator<String, Object> keyValidator) {
        if (value instanceof Map) {
            JSONObject o = new JSONObject(keyValidator);
            ((Map<?, ?>) value).forEach((k, v) -> o.put(String.valueOf(k), v));
            return o;
        }
        if (value instanceof Collection) {
            JSONArray a = new JSONArray(keyValidator);
            ((Collection<?>) value).forEach(a::put);
            return a;
        }
        return value;
    }

    public Object remove(String key) {
        Object old = map.remove(key);
        modified |= old != null;
        return old;
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public int length() {
        return map.size();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    public Object get(String key) {
        Object value = opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return value;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(key, "string");
    }

    public int getInt(String key) {
        return getNumber(key).intValue();
    }

    public long getLong(String key) {
        return getNumber(key).longValue();
    }

    public double getDouble(String key) {
        return getNumber(key).doubleValue();
    }

    private Number getNumber(String key) {
        Number n = toNumber(get(key));
        if (n == null) {
            throw wrongType(key, "number");
        }
        return n;
    }

    /**
     * Also accepts the text "true" or "false" in any case.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            return Boolean.parseBoolean(value.toString());
        }
        throw wrongType(key, "boolean");
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw wrongType(key, "JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw wrongType(key, "JSONArray");
    }

    /**
     * The value as text, or defaultValue when the key is missing or holds NULL.
     */
    public String optString(String key, String defaultValue) {
        Object value = opt(key);
        return value == null || NULL.equals(value) ? defaultValue : value.toString();
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public int optInt(String key, int defaultValue) {
        Number n = toNumber(opt(key));
        return n == null ? defaultValue : n.intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public long optLong(String key) {
        Number n = toNumber(opt(key));
        return n == null ? 0L : n.longValue();
    }

    public double optDouble(String key, double defaultValue) {
        Number n = toNumber(opt(key));
        return n == null ? defaultValue : n.doubleValue();
    }

    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * Numbers as they are; text that reads as a number is converted; anything else gives null.
     */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                String s = ((String) value).trim();
                return s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0 ? (Number) Long.valueOf(s) : (Number) Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[\"" + key + "\"] is not a " + type + ".");
    }

    public Validator<String, Object> getKeyValidator() {
        return keyValidator;
    }

    public boolean isModified() {
        return modified;
    }

    public void resetModifiedFlag() {
        modified = false;
    }

    /**
     * Compact JSON text.
     */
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

    /**
     * Compact JSON text as UTF-8 bytes.
     */
    public byte[] toByteArray() {
        return JSONTokener.toBytes(this, false);
    }

    public byte[] toSmile() {
        return JSONTokener.toBytes(this, true);
    }
}
