package com.zoho.logs.common.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectionUtil {

    private CollectionUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * A list holding only element that still takes later adds, and that readers can iterate
     * while others add to it.
     */
    public static <E> List<E> singleElementList(E element) {
        return new CopyOnWriteArrayList<>(Collections.singletonList(element));
    }
}
