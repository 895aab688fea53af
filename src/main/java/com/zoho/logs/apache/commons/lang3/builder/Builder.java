package com.zoho.logs.apache.commons.lang3.builder;

/**
 * <p>
 * The Builder interface specifies a contract for building instances of a
 * particular class.
 * </p>
 * 
 * @param <T>
 *            The type of object to be built
 */
public interface Builder<T> {
    /**
     * <p>
     * Creates an instance of the type handled by this builder.
     * </p>
     * 
     * @return An instance of the built type.
     */
    T build();
}
