/*
 * A LogQueue that stores nothing: each offer sends logs straight to the Target while holding a
 * lock, so sends from different threads never interleave.
 */
package com.zoho.logs.logclient.v2.queue;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.target.Target;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class PassThroughQueue implements LogQueue<ZLMap> {

  protected final Target target;
  private final ReentrantLock lock = new ReentrantLock();

  public PassThroughQueue(Target target) {
    this.target = target;
  }

  @Override
  public boolean offer(ZLMap log) throws IOException {
    this.lock.lock();
    try {
      this.target.send(log);
      return true;
    } catch (LogException e) {
      throw new IOException(e);
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  public boolean offer(ZLMap[] logs) throws IOException {
    this.lock.lock();
    try {
      for (ZLMap log : logs) {
        this.target.send(log);
      }
      // Rotation happens only after the whole batch is sent; if a send fails partway, the earlier
      // logs have already gone out and rotate is skipped.
      this.target.rotate();
      return true;
    } catch (LogException e) {
      throw new IOException(e);
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  public ZLMap poll() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long size() {
    // Nothing is ever buffered, so size is 0 and capacity is unbounded.
    return 0;
  }

  @Override
  public int remainingCapacity() {
    return Integer.MAX_VALUE;
  }

  @Override
  public void shutdown() {
  }
}
