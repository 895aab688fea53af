package com.zoho.logs.metrics;

/**
 * A metric whose current value is read on demand through getValue.
 */
public interface Gauge<T> extends Metric {
	  /**
	   * Returns the gauge's current value.
	   *
	   * @return the gauge's current value
	   */
	  T getValue();
	}
