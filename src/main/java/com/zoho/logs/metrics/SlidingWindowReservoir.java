/*
 * Keeps up to the last size recorded values in a fixed ring buffer and passes a copy of them to
 * UniformSnapshot for statistics. size and update lock the whole instance, while getSnapshot takes
 * the lock once per copied element.
 */
package com.zoho.logs.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Snapshot;
import com.zoho.logs.shaded.com.codahale.metrics.UniformSnapshot;

public class SlidingWindowReservoir implements Reservoir {

    private final long[] measurements;
    private long count;

    public SlidingWindowReservoir(int size) {
        this.measurements = new long[size];
        this.count = 0;
    }

    @Override
    public synchronized int size() {
      return (int) Math.min(count, measurements.length);
    }

    @Override
    public synchronized void update(long value) {
      // The write slot wraps with count modulo the array length, so with size 3 the fourth update
      // (count 3) overwrites slot 0. A size of 0 makes this throw ArithmeticException.
      measurements[(int) (count++ % measurements.length)] = value;
    }

    @Override
    public Snapshot getSnapshot() {
      // we only allocate size()
      final long[] values = new long[size()];
      for (int i = 0; i < values.length; i++) {
        synchronized (this) {
          values[i] = measurements[i];
        }
      }
      return new UniformSnapshot(values);
    }
  }
