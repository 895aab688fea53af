package com.zoho.logs.common.util.collection;

import com.zoho.logs.common.util.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed list handed out one element after another, starting again at the first. Safe for
 * concurrent callers.
 */
public class RoundRobinList<T> {

    private final List<T> list;
    private final AtomicInteger counter = new AtomicInteger();

    public RoundRobinList(T element) {
        this(Collections.singletonList(element));
    }

    /**
     * Takes a copy of list, which must not be empty.
     */
    public RoundRobinList(List<T> list) {
        this.list = Collections.unmodifiableList(new ArrayList<>(list));
    }

    public T getNext() {
        return list.get(NumberUtil.getRoundRobinIndex(counter, list.size()));
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
