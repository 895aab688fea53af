package com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.async;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParseException;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * The parser takes input pushed through its feeder instead of reading a stream. F fixes whether
 * byte arrays or ByteBuffers are fed.
 */
public interface NonBlockingParser<F extends NonBlockingInputFeeder>
{
    /**
     * Accessor for getting access to object that is able to feed bytes
     * for non-blocking parser.
     */
    F getInputFeeder();

    /**
     * Method to call to try to peek at the next token without consuming it.
     *
     * @return Next token available from the stream, if any
     *
     * @throws IOException for low-level read issues, or
     *   {@link JsonParseException} for decoding problems
     */
    JsonToken peekNextToken() throws IOException, JsonParseException;
}
