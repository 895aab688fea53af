package com.zoho.logs.metrics;

/**
 * A tag interface to indicate that a class has metrics which should be 
 * registered
 *
 */
public interface Metric {

}
