package com.zoho.logs.common.wrapper;

/**
 * Base of map and cache keys: hashCode and equals come from the subclass's hash and equal.
 */
public abstract class KeyBase {

    public abstract int hash();

    public abstract boolean equal(Object obj);

    @Override
    public int hashCode() {
        return hash();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj != null && equal(obj));
    }
}
