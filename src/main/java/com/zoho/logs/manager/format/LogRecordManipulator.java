/*
 * An ExtendedMessageFormat that starts with an empty pattern and the dummy format registry, so
 * callers must apply a pattern before formatting.
 */
package com.zoho.logs.manager.format;

import com.zoho.logs.logclient.format.LogFormatTypes;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

public class LogRecordManipulator extends ExtendedMessageFormat {
    public LogRecordManipulator()
    {
        super("", LogFormatTypes.getDummyFormatMap());
    }
}
