package com.zoho.logs.jackson.dataformat.smile.async;

import java.io.IOException;

/**
 * Interface for feeding input to a non-blocking parser from byte arrays.
 * 
 * @see NonBlockingByteBufferFeeder
 */
public interface NonBlockingByteArrayFeeder
    extends NonBlockingInputFeeder
{
    /**
     * Method that can be called to feed more contents: note that only
     * one call can be outstanding.
     * 
     * @param buf
     * @param offset
     * @param len
     * 
     * @throws IOException
     */
    public void feedInput(byte[] buf, int offset, int len) throws IOException;
}
