/*
 * A JSON array of restricted element types that keeps a running estimate of its serialized length.
 * Every add and remove adjusts that estimate through the base class, and Jackson serializes the
 * list through the @JsonValue getter, so toByteArray and toSmile emit a bare array. The copying
 * constructors rebuild nested maps and lists and store any unsupported value as its string form.
 */
package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ZLList<E> extends com.zoho.logs.logclient.v2.json.JSONSerializable {

    private List<E> list;
    private Class listClass = null;

    public ZLList(Class<E> clazz) {
        // Only the declared element class is checked here; add itself does not check element
        // types.
        if (!clazz.equals(Boolean.class) && !clazz.equals(Integer.class) && !clazz.equals(Long.class) && !clazz.equals(Float.class) && !clazz.equals(Double.class) && !clazz.equals(String.class) && !clazz.equals(ZLMap.class) && !clazz.equals(ZLList.class)) {
            throw new IllegalArgumentException("The object passed is " + clazz.getName() + " ,Type of the object should be Boolean, Integer, Long, Float, Double, String, ZLMap or ZLList");
        }
        list = new ArrayList<>();
    }

    public ZLList(ZLList<E> parent) {
        // Goes through the List constructor so each element is copied, and nested ZLMap and ZLList
        // elements are rebuilt rather than shared.
        this((List) parent.list);
    }

    @Deprecated
    public ZLList(List list) {
        this.list = new ArrayList<>();
        if (list == null) {
            return;
        }
        // Nulls are skipped, so the copy can be shorter than the source.
        list.forEach(this::validateAndCopy);
    }

    private void validateAndCopy(Object value) {
        if (value == null) {
            return;
        } else if (value instanceof Map) {
            // Plain Maps and Lists become ZLMap and ZLList; ZLMap and ZLList are neither Map nor
            // List, so they fall through to their own branches below.
            this.add((E) new ZLMap((Map<String, Object>) value));
        } else if (value instanceof List) {
            this.add((E) new ZLList((List<E>) value));
        } else if (value instanceof ZLMap) {
            this.add((E) new ZLMap((ZLMap) value));
        } else if (value instanceof ZLList) {
            this.add((E) new ZLList((ZLList<E>) value));
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float
                || value instanceof Double || value instanceof String || value instanceof ZLMap || value instanceof ZLList) {
            this.add((E) value);
        } else {
            // Any other object is stored as its toString text.
            this.add((E) value.toString());
        }
    }

    public ZLList<E> add(E e) {
        Objects.requireNonNull(e);
        // Example: adding "abc" raises the estimate by 6, its 5 serialized characters plus 1.
        incrementSize(Util.getSerializedSize(e) + 1);
        list.add(e);
        return this;
    }

    public boolean remove(E e) {
        Objects.requireNonNull(e);
        // Removes only the first equal element, and the estimate changes only when something was
        // removed.
        if(list.remove(e)) {
            decrementSize(Util.getSerializedSize(e) + 1);
            return true;
        }
        return false;
    }

    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        // Gives Java list text, not JSON; toByteArray produces the JSON form.
        return list.toString();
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
    private List<E> getList() {
        return this.list;
    }

    public E get(int i) {
        return this.list.get(i);
    }

    public boolean isEmpty() {
        return this.list.isEmpty();
    }
}
