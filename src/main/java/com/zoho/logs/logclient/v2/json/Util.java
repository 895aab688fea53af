/*
 * Size estimation and truncation helpers for ZLMap logs. shorten repeatedly drops the key whose
 * value is largest, recording each dropped key in the _zl_meta map and tagging the log once with
 * truncated_log, until the serialized form fits. getSize measures nested maps and lists by
 * actually serializing them, while getSerializedSize relies on the running counts those types
 * keep. appendTagToMessage maintains the _zl_tag string list, which the UDP forwarding handler
 * also uses.
 */
package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.common.util.SizeUtil;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

public class Util {

    public static final String META_KEY = "_zl_meta";
    public static final String SF_TAG = "_zl_tag";
    public static final String TRUNCATED_LOG = "truncated_log";

    public enum MODIFICATION_META {
        /**
         * shorten stores the ordinal, so TRUNCATED is written as 2; reordering these constants
         * changes what is stored.
         */
        MASKED_AT_ORIGIN, MASKED_AT_SERVER, TRUNCATED
    }

    public static ZLMap shorten(ZLMap log, int expectedSize) {
        if (log == null || log.size() == 0) {
            return log;
        }
        // Works on a copy: the copy constructor rebuilds nested maps and lists, so the caller's
        // log is left unchanged.
        ZLMap shortentedData = new ZLMap(log);
        String largestValueKey = getLargestValueKey(shortentedData);
        // Stops when the meta map itself is the largest value, returning a log that may still
        // exceed expectedSize.
        if (largestValueKey.equals(META_KEY)) {
            return shortentedData;
        }
        // Always drops at least one key, even if the log already fits.
        shortentedData.remove(largestValueKey);
        ZLMap meta = shortentedData.getMap(META_KEY);
        if (meta == null) {
            meta = new ZLMap();
            shortentedData.put(META_KEY, meta);
            // Tagging happens only when the meta map is first created, so repeated recursion adds
            // the tag once.
            appendTagToMessage(shortentedData, TRUNCATED_LOG);
        }
        meta.put(largestValueKey, MODIFICATION_META.TRUNCATED.ordinal());
        // Measured by serializing the whole map, not from the running count. Example: removing a
        // 60-byte value from a 150-byte log leaves roughly 90 bytes plus the new meta and tag
        // entries; if that total tops an expectedSize of 100, the recursive call drops the next
        // largest value.
        long newLength = getSize(shortentedData);
        if (newLength > expectedSize) {
            shortentedData = shorten(shortentedData, expectedSize);
        }
        return shortentedData;
    }

    public static String getLargestValueKey(ZLMap json) {
        String largestValueKey = null;
        long size = 0;
        // The strict comparison keeps the first key seen among equal sizes, in HashMap iteration
        // order; if every value measures 0, the result is null.
        for (String key : json.keys()) {
            Object value = json.get(key);
            long valLength = getSize(value);
            if (size < valLength) {
                largestValueKey = key;
                size = valLength;
            }
        }
        return largestValueKey;
    }

    /**
     * Returns the number of characters required to represent the serialized value
     */
    public static <E> long getSize(E e) {
        if (e == null) {
            return 0;
        } else if (e instanceof String) {
            // Example: "abc" counts as 5, its three characters plus two quotes.
            return ((String) e).length() + 2; /*for double quotes*/
        } else if (e instanceof Boolean) {
            return ((Boolean) e) ? "true".length() : "false".length();
        } else if (e instanceof Integer) {
            return SizeUtil.getLengthOfTheInt((Integer) e);
        } else if (e instanceof Long) {
            return SizeUtil.getLengthOfTheLong((Long) e);
        } else if (e instanceof ZLMap) {
            try {
                // Nested values are measured by serializing them, which is exact but costly; a
                // serialization failure counts as 0.
                return ((ZLMap) e).toByteArray().length;
            } catch (JsonProcessingException ex) {
                return 0;
            }
        } else if (e instanceof ZLList<?>) {
            try {
                return ((ZLList<?>) e).toByteArray().length;
            } catch (JsonProcessingException ex) {
                return 0;
            }
        }
        // Other types, such as Float and Double, fall back to their toString length.
        return e.toString().length();
    }

    /**
     * A null argument would fail at toString; ZLMap.put0 and ZLList.add filter nulls out before
     * calling.
     */
    public static <E> long getSerializedSize(E e) {
        // JSONSerializable values answer from their own running count without serializing.
        if (e instanceof JSONSerializable) {
            return ((JSONSerializable) e).serializedSize();
        } else if (e instanceof String) {
            return ((String) e).length() + 2; /*for double quotes*/
        } else if (e instanceof Boolean) {
            return ((Boolean) e) ? "true".length() : "false".length();
        } else if (e instanceof Integer) {
            return SizeUtil.getLengthOfTheInt((Integer) e);
        } else if (e instanceof Long) {
            return SizeUtil.getLengthOfTheLong((Long) e);
        } else if (e instanceof ZLMap) {
            return ((ZLMap) e).serializedSize();
        } else if (e instanceof ZLList<?>) {
            return ((ZLList<?>) e).serializedSize();
        }
        return e.toString().length();
    }

    public static void appendTagToMessage(ZLMap message, String tag) {
        ZLList messageTags = message.getList(SF_TAG);
        if (messageTags == null) {
            messageTags = new ZLList(String.class);
        }
        // Mutates the list in place; the put below stores it in the map when it was newly created.
        messageTags.add(tag);
        message.put(SF_TAG, messageTags);
    }

    public static void main(String[] args) {
        // Manual check run from the command line; it prints nothing and discards the shortened
        // result.
        testSize();
        testShortening();
    }

    private static ZLMap getDummyLog() {
        ZLMap log = new ZLMap();
        log.put("key1", "value1");
        log.put("key2", 1000);
        log.put("key3", 214748364898L);
        log.put("key4", 20000.001d);
        log.put("key5", new ZLMap().put("InnerKey1", "affffffsgsfdgdfgegregregrg"));
        log.put("key6", new ZLList(String.class).add("adfregfrefgre").add("wetwregtergrrbhbhrg5r"));
        return log;
    }

    private static void testSize() {
    }

    private static void testShortening() {
        ZLMap log = getDummyLog();
        shorten(log, 100);
    }

    /**
     * Returns a copy with nested maps and lists rebuilt, so changes to it do not reach
     * customFields.
     */
    public static ZLMap getZLNewZLMap(ZLMap customFields) {
        return new ZLMap(customFields);
    }

}
