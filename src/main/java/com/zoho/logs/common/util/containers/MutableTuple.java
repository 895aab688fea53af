package com.zoho.logs.common.util.containers;

/**
 * Two values of which the second can be replaced, e.g. a counter and the latest sample.
 */
public class MutableTuple<T1, T2> {

    private final T1 t1;
    private volatile T2 t2;

    public MutableTuple(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 getT1() {
        return t1;
    }

    public T2 getT2() {
        return t2;
    }

    public void setT2(T2 t2) {
        this.t2 = t2;
    }
}
