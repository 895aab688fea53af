package com.zoho.logs.jackson.dataformat.smile.async;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParseException;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Interface defining additional API that non-blocking parsers implement,
 * beyond standard parser API.
 *
 * @param <F> Input feeder type
 */
public interface NonBlockingParser<F extends NonBlockingInputFeeder>
{
    /**
     * Accessor for getting access to the feeder
     */
    public F getInputFeeder();

    /**
     * Returns the next token without consuming it.
     */
    public JsonToken peekNextToken() throws IOException, JsonParseException;
}
