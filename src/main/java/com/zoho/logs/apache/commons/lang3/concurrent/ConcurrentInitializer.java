package com.zoho.logs.apache.commons.lang3.concurrent;

import com.zoho.logs.shaded.org.apache.commons.lang3.concurrent.ConcurrentException;

/**
 * <p>
 * Definition of an interface to be implemented by classes that can perform
 * concurrent initialization.
 * </p>
 * <p>
 * Typically, there is a wrapped resource that is initialized and accessed from
 * multiple threads. Implementation classes guarantee that initialization is done
 * in a thread-safe way. This interface defines an access method for the managed
 * object.
 * </p>
 * 
 * @param <T>
 *            The type of the object managed by this initializer class
 */
public interface ConcurrentInitializer<T> {
    /**
     * Returns the managed object. Depending on the implementation, calling this
     * method triggers initialization.
     * 
     * @return the managed object
     * @throws ConcurrentException
     *             if initialization fails
     */
    T get() throws ConcurrentException;
}
