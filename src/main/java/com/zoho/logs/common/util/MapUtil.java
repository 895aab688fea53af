package com.zoho.logs.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    private MapUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * An unmodifiable copy in the same order, with every nested map and list (as parsed YAML
     * holds them) made unmodifiable too. Null keys and values are kept.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> makeImmutable(Map<K, V> map) {
        return (Map<K, V>) immutable(map);
    }

    private static Object immutable(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, immutable(v)));
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) value).forEach(v -> copy.add(immutable(v)));
            return Collections.unmodifiableList(copy);
        }
        return value;
    }
}
