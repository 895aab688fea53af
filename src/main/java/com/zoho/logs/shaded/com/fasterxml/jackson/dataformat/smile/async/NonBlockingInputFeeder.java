package com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.async;

/**
 * Abstraction for feeding non-blocking parsers with input, as well as
 * accessing state from parser.
 */
public interface NonBlockingInputFeeder
{
    /**
     * Accessor to check whether the parser is ready to be fed more input.
     * If no more content can be provided, caller should instead call
     * {@linkplain #endOfInput} to notify parser that no more content will
     * become available.
     *
     * @return True, if the parser is willing to accept more input; and
     *   false otherwise
     */
    boolean needMoreInput();

    /**
     * Method to call to indicate that no more content will be made available
     * for future update (calls to {@link NonBlockingByteArrayFeeder#feedInput}).
     */
    void endOfInput();
}
