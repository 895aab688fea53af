/*
 * Holds one log record as a map that keeps insertion order, and writes it as a row of
 * double-quoted values. The row is either text, with optional commas and an end-of-line marker, or
 * raw bytes. Both paths escape a value the same way, by doubling each quote inside it. A given key
 * order picks and orders the columns; without one, the columns follow the order in which keys were
 * put.
 */
package com.zoho.logs.common.format.message;

import com.zoho.logs.common.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CSVMessage implements Message {
	/**
	 * LinkedHashMap keeps put order, and that becomes the column order when no key list is given.
	 */
	LinkedHashMap<String, Object> mapMessage = new LinkedHashMap<>();
	private static final byte[] QUOTES_ESCAPED_IN_BYTES = "\"".getBytes();
	private static final byte[] SPACE_IN_BYTES = " ".getBytes();


	@SuppressWarnings("unchecked")
	@Override
	public <U> U get(String key) {
		return (U) mapMessage.getOrDefault(key, null);
	}

	@Override
	public Object remove(String key) {
		return mapMessage.remove(key);
	}

	@Override
	public void put(String key, Object value) {
		mapMessage.put(key, value);
	}
	
	@Override
	public void putIfNotNull(String key, Object value) {
		if(value!=null) {
			mapMessage.put(key, value);
		}
	}
	@Override
	public Set<String> keySet() {
		return mapMessage.keySet();
	}

	@Override
	public String toString() {
		return mapMessage.toString();
	}
	
	@Override
	public Object getMessage() {
		return mapMessage;
	}
	
	@Override
	public boolean has(String key) {
		return mapMessage.containsKey(key);
	}

	/**
	 * A key missing from the map gives an empty "" column. A null key list falls back to the
	 * insertion-order overload.
	 */
	public String getCSVString(Collection<String> keysOrder, boolean includeEOL, boolean includeComma) {
		if (keysOrder == null) {
			return getCSVString(includeEOL, includeComma);
		}

		StringBuilder sb = new StringBuilder();

		// Any exception is swallowed, and whatever text was built so far is returned.
		try {
			for (String key : keysOrder) {
				addValueToStrBuilder(sb, mapMessage.get(key), includeComma);
			}
			// Every row ends with a newline, and the quoted marker comes before it when includeEOL
			// is set.
			sb.append((includeEOL) ? "\"-#-EOL-#-\"\n" : "\n");
		} catch (Exception e) {
			// Do nothing
		}
		return sb.toString();
	}

	public String getCSVString(boolean includeEOL, boolean includeComma) {
		StringBuilder sb = new StringBuilder();

		try {
			Iterator<Map.Entry<String, Object>> i = mapMessage.entrySet().iterator();
			while (i.hasNext()) {
				addValueToStrBuilder(sb, i.next().getValue(), includeComma);
			}
			sb.append((includeEOL) ? "\"-#-EOL-#-\"\n" : "\n");
		} catch (Exception e) {
			// Do nothing
		}
		return sb.toString();
	}

	/**
	 * Writes one column, so null becomes "" and the value say "hi" becomes "say ""hi""". With
	 * includeComma a comma follows the closing quote, and every column ends with a space.
	 */
	private void addValueToStrBuilder(StringBuilder sb, Object valueObj, boolean includeComma) {
		sb.append("\"");
		if (valueObj == null) {
			sb.append("");
		} else {
			String value = String.valueOf(valueObj);
			value = value.replaceAll("\"", "\"\"");
			sb.append(value);
		}

		sb.append("\"");
		if (includeComma) {
			sb.append(",");
		}
		sb.append(" ");
	}
    
    @Override
    public byte[] serialize() {
        // Unlike getCSVString, the byte forms add no commas and no line ending; each value is
        // quoted and then followed by one space.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Iterator<Map.Entry<String, Object>> iterator = mapMessage.entrySet().iterator();
            Map.Entry<String, Object> entry = null;
            while (iterator.hasNext()) {
                entry = iterator.next();
                // As in getCSVString, quotes inside values are doubled here, but a null value
                // is written as the text null. Bytes use the platform default charset.
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(String.valueOf(entry.getValue()).replace("\"", "\"\"").getBytes());
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(SPACE_IN_BYTES);
            }
        } catch (Exception e) {
        } finally {
            // toByteArray still works after this call, since closing a ByteArrayOutputStream has
            // no effect.
            IOUtil.closeSilently(bos);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] serialize(String[] keysOrder) {
    	
    	if(keysOrder==null ) {
    		
    		return serialize();
    	}

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (String key : keysOrder) {
                // An absent key writes "", but a key that is present with a null value writes null
                // through String.valueOf.
                Object value = mapMessage.getOrDefault(key, "");
                byte[] valueInBytes = String.valueOf(value).replace("\"", "\"\"").getBytes();
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(valueInBytes);
                bos.write(QUOTES_ESCAPED_IN_BYTES);
                bos.write(SPACE_IN_BYTES);
            }
        } catch (Exception e) {
        } finally {
            IOUtil.closeSilently(bos);
        }
        return bos.toByteArray();
    }
}
