package com.zoho.logs.manager.communication.buffer.allocator;

/**
 * Sizes the read buffers of a port's connections.
 */
public interface BufferSizeAllocator {

    int getInitialAppBufferSize();

    /**
     * Size of the next read buffer, given the size of the previous one and how much the last read
     * filled.
     */
    int getAppBufferSize(int bufferSize, int actualReadSize);

    /**
     * Size of the buffer that holds network bytes before they are decrypted.
     */
    int getInitialNetBufferSize();
}
