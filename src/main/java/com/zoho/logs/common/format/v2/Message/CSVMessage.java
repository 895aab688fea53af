package com.zoho.logs.common.format.v2.Message;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value message kept in insertion order. Serializing writes only the values, each wrapped in
 * double quotes and followed by one space; keys are never written.
 */
public class CSVMessage implements Message {
    LinkedHashMap<String, Object> mapMessage = new LinkedHashMap();
    private static final byte[] QUOTES_ESCAPED_IN_BYTES = new String("\"").getBytes();
    private static final byte[] SPACE_IN_BYTES = new String(" ").getBytes();


    @SuppressWarnings("unchecked")
    public <U> U get(String key) {
        return (U)mapMessage.get(key);
    }

    public Object remove(String key) {
        return mapMessage.remove(key);
    }

    public void put(String key, Object value) {
        mapMessage.put(key, value);
    }

    public Collection<String> keySet() {
        return mapMessage.keySet();
    }

    public String toString() {
        return mapMessage.toString();
    }

    public Object getMessage() {
        return mapMessage;
    }

    @Override
    public boolean has(String key) {
        return mapMessage.containsKey(key);
    }

    @Override
    public byte[] serialize() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Fields come out in map insertion order.
            Iterator<Map.Entry<String, Object>> iterator = mapMessage.entrySet().iterator();
            // data value can be of any data type.
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                // String.valueOf writes a null value as the text null. getBytes uses the platform
                // default charset.
                bos.write(String.valueOf(entry.getValue()).replace("\"", "\"\"").getBytes());
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(SPACE_IN_BYTES);
            }
            // If a write throws, the bytes written before it are still returned.
            bos.close();
        }catch (Exception e){
            //do nothing
        }

        return bos.toByteArray();
    }

    @Override
    public byte[] serialize(String[] keysOrder) {
        // A null order falls back to insertion order.
        if(keysOrder == null){
            return serialize();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // data value can be of any data type.
            byte [] valueInBytes;
            for(String key : keysOrder){
               // A key that is absent still takes a slot as an empty quoted field, so the columns
               // line up with keysOrder. For example, order {a, b} with map {a=1} gives "1" ""
               // followed by a space. Quotes are not doubled here: TailTransform has already
               // escaped every header column.
               Object value = mapMessage.getOrDefault(key, "");
                valueInBytes = value instanceof String ? ((String) value).getBytes(): String.valueOf(value).getBytes();
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(valueInBytes);
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(SPACE_IN_BYTES);
            }
            bos.close();
        }catch (Exception e){
            //do nothing
        }

        return bos.toByteArray();
    }
}
