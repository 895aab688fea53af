package com.zoho.logs.apache.commons.lang3.mutable;

/**
 * <p>
 * The mutable builds on the general concept of a primitive reference by
 * defining a mutable wrapper interface.
 * </p>
 * 
 * <p>
 * Care should be taken with this interface. The API and implementations have
 * been designed to encourage good practice and safety. However, there is
 * nothing to stop you implementing this interface poorly, by misusing an
 * implementation, or by creating problems by sharing instances.
 * </p>
 * 
 * @param <T>
 *            the type of the value held by this {@code Mutable}
 */
public interface Mutable<T> {

    /**
     * Gets the value.
     * 
     * @return the value, may be null
     */
    T getValue();

    /**
     * Sets the value.
     * 
     * @param value
     *            the value to set, may be null
     */
    void setValue(T value);

}
