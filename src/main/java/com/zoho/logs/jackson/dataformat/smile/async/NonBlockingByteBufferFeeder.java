package com.zoho.logs.jackson.dataformat.smile.async;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface for feeding input to a non-blocking parser from byte buffers.
 * 
 * @see NonBlockingByteArrayFeeder
 */
public interface NonBlockingByteBufferFeeder
    extends NonBlockingInputFeeder
{
    /**
     * Method that can be called to feed more contents: Note also that
     * this method should only be called once (or alternatively it may be
     * ok to do this in "ping-pong" mode) as implementation may do implicit
     * copy of contents inside buffer on call.
     * 
     * @param buf
     * @throws IOException
     */
    public void feedInput(ByteBuffer buf) throws IOException;
}
