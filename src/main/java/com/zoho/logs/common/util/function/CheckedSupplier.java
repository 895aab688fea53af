/*
 * Value supplier whose get may throw any checked exception.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedSupplier<T> {
    T get() throws Exception;
}
