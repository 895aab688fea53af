package com.zoho.logs.metrics;

import java.util.Map;

/**
 * A metric that groups other metrics, each under its own name.
 */
public interface MetricSet extends Metric{
		  
		/**
		* A set of named metrics.
		*
		*/
		  /**
		   * A map of metric names to metrics.
		   *
		   * @return the metrics
		   */
		  Map<String, Metric> getMetrics();
		}
