/*
 * Three-argument consumer with no checked exceptions and no result.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface TriConsumer<T, U, V> {
    void accept(T t, U u, V v);
}
