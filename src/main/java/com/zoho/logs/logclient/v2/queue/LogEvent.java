/*
 * A reusable slot holder for ring-buffer entries, carrying one log element in an atomic reference.
 */
package com.zoho.logs.logclient.v2.queue;

import java.util.concurrent.atomic.AtomicReference;

public class LogEvent<E> {

  AtomicReference<E> log = new AtomicReference<>();

  public E getLog() {
    return log.get();
  }

  public void setLog(E log) {
    this.log.set(log);
  }
}
