package com.zoho.logs.common.util.lock;

import java.util.concurrent.locks.Lock;

/**
 * A lock for try-with-resources: {@code try (CloseableLock.ResourceLock l = LOCK.lock()) {...}}
 * unlocks when the block ends.
 */
public class CloseableLock {

    private final Lock lock;
    private final ResourceLock resourceLock;

    public CloseableLock(Lock lock) {
        this.lock = lock;
        this.resourceLock = lock::unlock;
    }

    public ResourceLock lock() {
        lock.lock();
        return resourceLock;
    }

    public interface ResourceLock extends AutoCloseable {
        @Override
        void close();
    }
}
