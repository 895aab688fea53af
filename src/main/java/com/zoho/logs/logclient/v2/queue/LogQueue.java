package com.zoho.logs.logclient.v2.queue;

import java.io.IOException;

public interface LogQueue<E> {

  /**
   * Inserts the specified element into this queue if it is possible to do so immediately without
   * violating capacity restrictions, returning {@code true} upon success and {@code false} if no
   * space is currently available.
   *
   * @param e the element to add
   * @return {@code true} if the element was added to this queue, else {@code false}
   * @throws IOException if the element cannot be added
   */
  boolean offer(E e) throws IOException;

  /**
   * Inserts the specified elements into this queue if it is possible to do so immediately without
   * violating capacity restrictions, returning {@code true} upon success and {@code false} if no
   * space is currently available.
   *
   * @param e the elements to add
   * @return {@code true} if the elements were added to this queue, else {@code false}
   * @throws IOException if the elements cannot be added
   */
  boolean offer(E[] e) throws IOException;

  /**
   * Retrieves and removes the head of this queue, or returns {@code null} if this queue is empty.
   *
   * @return the head of this queue, or {@code null} if this queue is empty
   */
  E poll();

  /**
   * Number of elements waiting. A queue that buffers nothing reports 0.
   */
  long size();

  /**
   * Free space left. Integer.MAX_VALUE stands for no bound.
   */
  int remainingCapacity();

  /**
   * Releases what the queue holds. It may do nothing.
   */
  void shutdown();
}
