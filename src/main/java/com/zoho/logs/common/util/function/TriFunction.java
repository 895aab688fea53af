/*
 * Three-argument function returning a result, with no checked exceptions.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface TriFunction<T, U, V, R> {
    R apply(T t, U u, V v);
}
