package com.zoho.logs.logclient.format;

/**
 * Factory to return FormatInterface objects based on the respective type
 */
public interface FormatFactory {

    /**
     * Returns the FormatInterface object specific to this format type
     * @return FormatInterface object
     */
    FormatInterface getInstance();
}
