/*
 * A bounded multi-producer queue built on a Disruptor ring buffer, drained by pulling through an
 * EventPoller instead of by event handlers. The constructor rounds the capacity up to a power of
 * two, builds and starts the ring, and registers a size gauge. Offer claims a slot without
 * blocking and stores the element in that slot's reused LogEvent. Poll takes at most one event per
 * call.
 */
package com.zoho.logs.logclient.v2.queue;

import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;
import com.zoho.logs.shaded.com.lmax.disruptor.EventPoller;
import com.zoho.logs.shaded.com.lmax.disruptor.InsufficientCapacityException;
import com.zoho.logs.shaded.com.lmax.disruptor.RingBuffer;
import com.zoho.logs.shaded.com.lmax.disruptor.YieldingWaitStrategy;
import com.zoho.logs.shaded.com.lmax.disruptor.dsl.Disruptor;
import com.zoho.logs.shaded.com.lmax.disruptor.dsl.ProducerType;
import com.zoho.logs.shaded.com.lmax.disruptor.util.DaemonThreadFactory;

import java.util.Collections;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisruptorLogQueue<E> implements LogQueue<E> {

  public static final Logger LOGGER = Logger.getLogger(DisruptorLogQueue.class.getName());
  private Disruptor<LogEvent<E>> disruptor;
  private RingBuffer<LogEvent<E>> ringBuffer;
  private EventPoller<LogEvent<E>> eventPoller;

  private ThreadFactory threadFactory = DaemonThreadFactory.INSTANCE;

  public DisruptorLogQueue(ProjectServiceLogTypeNames idKey) {
    this(idKey, false, AgentConfigManager.getQueueSize(idKey));
  }

  public DisruptorLogQueue(ProjectServiceLogTypeNames idKey, boolean isFailedQueue, int queueSize) {
    LogEventFactory<E> eventFactory = new LogEventFactory<>();
    this.disruptor = new Disruptor<>(eventFactory,
        convertToPowerOf2(queueSize), threadFactory, ProducerType.MULTI,
        new YieldingWaitStrategy());
    this.ringBuffer = disruptor.getRingBuffer();
    this.eventPoller = ringBuffer.newPoller();
    // Registering the poller's sequence as a gating sequence stops producers from wrapping over
    // slots the poller has not read yet, so tryNext fails once the poller falls a full ring
    // behind.
    ringBuffer.addGatingSequences(eventPoller.getSequence());
    disruptor.start();
    Gauge<Long> gauge = () -> size();
    if (isFailedQueue) {
      AgentMetricsRegistry.registerOrReRegister("Queue", "FailedDisruptorLogQueue", "Size",
          Collections.singletonMap("id", idKey), gauge);
    } else {
      AgentMetricsRegistry.registerOrReRegister("Queue", "DisruptorLogQueue", "Size",
          Collections.singletonMap("id", idKey), gauge);
    }
  }

  @Override
  public boolean offer(E e) {
    try {
      // tryNext throws InsufficientCapacityException when the ring is full instead of waiting,
      // which offer maps to false.
      long sequence = ringBuffer.tryNext();
      try {
        LogEvent<E> event = ringBuffer.get(sequence);
        if (event != null) {
          event.setLog(e);
        }
      } finally {
        // Publishing in finally makes sure a claimed sequence is always released, even if storing
        // fails; an unpublished sequence would stall the poller at that slot.
        ringBuffer.publish(sequence);
      }
    } catch (InsufficientCapacityException e1) {
      return false;
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception while offering event",ex);
      return false;
    }
    return true;
  }

  @Override
  public boolean offer(E[] e) {
    throw new UnsupportedOperationException();
  }

  @SuppressWarnings("unchecked")
  @Override
  public E poll() {
    Object[] logHolder = new Object[1];
    try {
      EventPoller.PollState pollState = eventPoller.poll((event, sequence, endOfBatch) -> {
        logHolder[0] = event.getLog();
        // Returning false ends the poll after the first event, so each call consumes exactly one
        // element.
        return false;
      });
      // PROCESSING means an event was handed over; IDLE or GATING results fall through to null.
      if (pollState == EventPoller.PollState.PROCESSING && logHolder[0] != null) {
        return (E) logHolder[0];
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception while polling event",ex);
    }
    return null;
  }

  @Override
  public long size() {
    // Occupancy is capacity minus free slots, for example 1024 - 1000 = 24 pending events.
    return ringBuffer.getBufferSize() - ringBuffer.remainingCapacity();
  }

  @Override
  public int remainingCapacity() {
    return (int) ringBuffer.remainingCapacity();
  }

  @Override
  public void shutdown() {
    disruptor.shutdown();
  }

  /**
   * Counts upward until only one bit is set, so 1000 becomes 1024 while 1024 is returned
   * unchanged.
   */
  private int convertToPowerOf2(int queueSize) {
    while ((queueSize & (queueSize - 1)) != 0) {
      queueSize++;
    }
    return queueSize;
  }
}
