package com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.async;

import java.io.IOException;

/**
 * Shortcut interface for feeding non-blocking parsers with {@code byte[]}.
 */
public interface NonBlockingByteArrayFeeder extends NonBlockingInputFeeder
{
    /**
     * Method to call to make new input available for parser, using given
     * byte array.
     * 
     * @param buffer Buffer that contains content to parse
     * @param offset Offset of the first content byte in `buffer`
     * @param len Length of content to use from `buffer`
     * 
     * @throws IOException if provided input cannot be processed
     */
    void feedInput(byte[] buffer, int offset, int len) throws IOException;
}
