/*
 * A bounded LogQueue backed by a LinkedBlockingQueue, using only its non-blocking offer and poll.
 * The constructor fixes the capacity and registers a size gauge, under a separate name when the
 * queue holds failed logs.
 */
package com.zoho.logs.logclient.v2.queue;

import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

public class LBQueue<E> implements LogQueue<E> {

  private final LinkedBlockingQueue<E> queue;

  public LBQueue(ProjectServiceLogTypeNames idKey) {
    this(idKey, false, AgentConfigManager.getQueueSize(idKey));
  }

  public LBQueue(ProjectServiceLogTypeNames idKey, boolean isFailedQueue, int queueSize) {
    // The capacity is fixed here, and offer returns false rather than blocking once it is reached.
    this.queue = new LinkedBlockingQueue<>(queueSize);
    Gauge<Long> gauge = () -> size();
    if (isFailedQueue) {
      AgentMetricsRegistry.registerOrReRegister("Queue", "FailedLBQueue", "Size",
          Collections.singletonMap("id", idKey), gauge);
    } else {
      AgentMetricsRegistry.registerOrReRegister("Queue", "LBQueue", "Size",
          Collections.singletonMap("id", idKey), gauge);
    }
  }

  @Override
  public boolean offer(E e) {
    return queue.offer(e);
  }

  @Override
  public boolean offer(E[] e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public E poll() {
    return queue.poll();
  }

  @Override
  public long size() {
    return queue.size();
  }

  @Override
  public  int remainingCapacity() {
    return queue.remainingCapacity();
  }

  /**
   * There are no threads or resources to release, so shutdown does nothing.
   */
  @Override
  public void shutdown() {
  }
}
