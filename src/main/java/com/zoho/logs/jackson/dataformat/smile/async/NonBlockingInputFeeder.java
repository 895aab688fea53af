package com.zoho.logs.jackson.dataformat.smile.async;

/**
 * Base interface for feeding input to non-blocking parsers.
 */
public interface NonBlockingInputFeeder
{
    /**
     * Method that can be used to determine if this feeder still needs more input
     * (so, if `false` is returned, feeding should stop, to allow consuming existing
     * data).
     *
     * @return True if feeder want-more-input, false if not
     */
    public boolean needMoreInput();
    
    /**
     * Method called to notify parser that there is no more input to parse
     */
    public void endOfInput();
}
