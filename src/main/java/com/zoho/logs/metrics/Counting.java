package com.zoho.logs.metrics;

/**
 * An object which maintains a count..
 * 
 */
public interface Counting {
    /**
     * Returns the current count.
     *
     * @return the current count
     */
	public long getCount();
}
