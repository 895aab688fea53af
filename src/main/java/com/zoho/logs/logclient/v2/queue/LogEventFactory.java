package com.zoho.logs.logclient.v2.queue;

import com.zoho.logs.shaded.com.lmax.disruptor.EventFactory;

/**
 * Fills each ring-buffer slot of a DisruptorLogQueue with an empty LogEvent.
 */
public class LogEventFactory<E> implements EventFactory<LogEvent<E>> {

  @Override
  public LogEvent<E> newInstance() {
    return new LogEvent<>();
  }
}
