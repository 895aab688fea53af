package com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.async;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Abstraction for feeding non-blocking parsers with {@link java.nio.ByteBuffer}s.
 */
public interface NonBlockingByteBufferFeeder extends NonBlockingInputFeeder
{
    /**
     * Makes the buffer's content available to the parser. Throws IOException if it cannot be
     * processed.
     */
    void feedInput(ByteBuffer buffer) throws IOException;
}
