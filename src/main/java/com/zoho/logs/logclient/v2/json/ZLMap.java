/*
 * A JSON object restricted to booleans, numbers, strings and nested ZLMap or ZLList values, which
 * keeps a running estimate of its serialized length in the base class. Every typed put funnels
 * into put0, which subtracts the old value's share and adds the new one, and remove and removeAll
 * adjust the estimate too. Copy constructors rebuild nested values and stringify unsupported ones
 * through validate, and Jackson serializes through the @JsonValue getter, so output is the bare
 * object.
 */
package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ZLMap extends com.zoho.logs.logclient.v2.json.JSONSerializable {

    /**
     * Public and mutable; writes made directly to it bypass the size estimate.
     */
    public Map<String, Object> map;

    public ZLMap() {
        this.map = new HashMap<>();
    }

    public ZLMap(ZLMap parent) {

        this.map = new HashMap<>();
        // addAll copies entries shallowly first; validate then swaps each nested map or list for a
        // fresh copy.
        addAll(parent);
        this.map.forEach(this::validate);
        // Overwrites whatever the puts made by validate added to the estimate.
        setSize(parent.serializedSize() + 1);
    }

    @Deprecated
    public ZLMap(Map<String, Object> map) {
        // The given map is used as is, not copied, and entries with null values are removed from
        // it.
        this.map = map;
        Iterator<Map.Entry<String, Object>> it = this.map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getValue() == null) {
                it.remove();
                continue;
            }
            validate(entry.getKey(), entry.getValue());
        }
        // Resets the estimate after validate's puts, then recounts every surviving entry once.
        setSize(2);
        this.map.forEach((key, value) -> changeSize(key, value, true));
    }

    private void validate(String key, Object value) {
        if (value == null) {
            return;
        } else if (value instanceof List) {
            // For a HashMap, replacing the value of an existing key is not a structural change, so
            // this put is allowed during the iterations that call validate.
            this.put(key, new ZLList((List) value));
        } else if (value instanceof Map) {
            this.put(key, new ZLMap((Map<String, Object>) value));
        } else if (value instanceof ZLList) {
            this.put(key, new ZLList((ZLList) value));
        } else if (value instanceof ZLMap) {
            this.put(key, new ZLMap((ZLMap) value));
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float
                || value instanceof Double || value instanceof String || value instanceof ZLMap || value instanceof ZLList) {
        } else {
            // Unsupported types such as dates or arrays are stored as their toString text.
            this.put(key, value.toString());
        }
    }

    /**
     * Typed overloads restrict what callers can store; a null value is ignored rather than
     * removing the key.
     */
    public ZLMap put(String key, Boolean value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, Integer value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, Long value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, Float value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, Double value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, String value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, ZLMap value) {
        return this.put0(key, (Object) value);
    }

    public ZLMap put(String key, ZLList value) {
        return this.put0(key, (Object) value);
    }

    public Object get(String key) {
        return this.map.get(key);
    }

    public ZLMap getMap(String key) {
        return (ZLMap) this.map.get(key);
    }

    public ZLList getList(String key) {
        return (ZLList) this.map.get(key);
    }

    public int size() {
        return this.map.size();
    }

    private ZLMap put0(String key, Object value) {
        if (value == null) {
            return this;
        }
        Object oldValue = map.put(key, value);
        // Example: putting "logtype" -> "application" adds 7 + 2 + 1 + 1 + 13 = 24; replacing that
        // value later first subtracts those 24.
        changeSize(key, oldValue, false);
        changeSize(key, value, true);
        return this;
    }

    public Set<String> keys() {
        return this.map.keySet();
    }

    public void remove(String key) {
        Object removedValue = map.remove(key);
        // A missing key yields null, which changeSize ignores, so removing an absent key leaves
        // the estimate alone.
        changeSize(key, removedValue, false);
    }
    
    public void removeAll() {
        map.clear();
        // Resets the estimate to a fixed base rather than subtracting each entry.
        setSize(3);
    }

    private void changeSize(String key, Object value, boolean increment) {
        if(value == null) {
            return;
        }
        // Key length, its quotes, the colon and a separator, plus the value's own estimate.
        long size = key.length() + 2 /*for double quotes*/ + 1 /*for ":"*/ + 1 /*for ","*/ + Util.getSerializedSize(value);
        if (increment) {
            incrementSize(size);
        } else {
            decrementSize(size);
        }
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public String toString() {
        return this.map.toString();
    }

    @Override
    public byte[] toByteArray() throws JsonProcessingException {
        return JacksonZLLibrary.INSTANCE.serializeAsByteArray(this);
    }

    @Override
    public byte[] toSmile() throws JsonProcessingException {
        return JacksonZLLibrary.INSTANCE.serializeAsSmile(this);
    }

    @JsonValue
    private Map<String, Object> getMap() {
        return this.map;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void addAll(ZLMap customFields) {
        // Shallow: nested values are shared with customFields, and its whole estimate is added to
        // this one.
        map.putAll(customFields.map);
        incrementSize(customFields.serializedSize());
    }

    public boolean getOrDefaultBoolean(String key, boolean defaultValue) {
        Object actual = this.map.get(key);
        // Throws ClassCastException if the stored value is not a Boolean.
        return actual == null ? defaultValue : (Boolean) actual;
    }
}
