/*
 * Two-argument function whose apply may throw any checked exception.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedBiFunction<T, U, R> {
    R apply(T t, U u) throws Exception;
}
