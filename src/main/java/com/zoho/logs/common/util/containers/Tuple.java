package com.zoho.logs.common.util.containers;

import com.zoho.logs.shaded.com.google.common.base.Objects;

/**
 * Two values, read through the fields or the methods. Equality and hash cover both values, and
 * only objects of the exact same class compare equal.
 */
public class Tuple<T1, T2> {

    public final T1 t1;
    public final T2 t2;

    public Tuple(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public static <T1, T2> Tuple<T1, T2> newTuple(T1 t1, T2 t2) {
        return new Tuple<>(t1, t2);
    }

    public T1 t1() {
        return t1;
    }

    public T2 t2() {
        return t2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        @SuppressWarnings("rawtypes")
        Tuple tuple = (Tuple) o;
        return Objects.equal(t1, tuple.t1) && Objects.equal(t2, tuple.t2);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(t1, t2);
    }

    @Override
    public String toString() {
        return String.valueOf(t1) + " : " + String.valueOf(t2);
    }
}
