package com.zoho.logs.manager.communication.buffer.allocator;

/**
 * Doubles the buffer when the last read filled it and halves it when the last read used less than
 * half, always within [minSize, maxSize].
 */
public class AdaptiveBufferSizeAllocator implements BufferSizeAllocator {

    private final int minSize;
    private final int maxSize;
    private final int initialSize;

    public AdaptiveBufferSizeAllocator(int minSize, int maxSize, int initialSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.initialSize = initialSize;
    }

    @Override
    public int getInitialAppBufferSize() {
        return initialSize;
    }

    @Override
    public int getAppBufferSize(int bufferSize, int actualReadSize) {
        if (actualReadSize >= bufferSize) {
            return (int) Math.min(maxSize, Math.max(minSize, 2L * bufferSize));
        }
        if (actualReadSize < bufferSize / 2) {
            return Math.min(maxSize, Math.max(minSize, bufferSize / 2));
        }
        return bufferSize;
    }

    @Override
    public int getInitialNetBufferSize() {
        return 0;
    }
}
