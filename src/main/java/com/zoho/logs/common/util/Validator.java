package com.zoho.logs.common.util;

/**
 * Checks a value and returns its accepted form, or null when the value is rejected.
 */
@FunctionalInterface
public interface Validator<T, R> {
    R validate(T value);
}
