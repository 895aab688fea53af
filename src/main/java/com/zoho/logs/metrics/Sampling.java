package com.zoho.logs.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Snapshot;

/**
 * Implemented by anything that can produce a snapshot of recorded values.
 */
public interface Sampling {
	  /**
	   * Returns a snapshot of the reservoir's values.
	   *
	   * @return a snapshot of the reservoir's values
	   */
	  Snapshot getSnapshot();
	}
