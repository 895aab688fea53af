package com.zoho.logs.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Snapshot;

/**
 * Holds recorded long values; size counts only the values still retained, never more than
 * capacity.
 */
public interface Reservoir {
    /**
     * Returns the size of the reservoir, which is the number of values recorded in it, up to the
     * reservoir's size.
     *
     * @return the number of values recorded in the reservoir
     */
    int size();

    /**
     * Adds a new recorded value to the reservoir.
     *
     * @param value a new recorded value
     */
    void update(long value);

    /**
     * Returns a snapshot of the reservoir's values.
     *
     * @return a snapshot of the reservoir's values
     */
    Snapshot getSnapshot();
  }
