/*
 * Two-argument consumer whose accept may throw any checked exception.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedBiConsumer<T, U> {
    void accept(T t, U u) throws Exception;
}
