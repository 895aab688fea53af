/*
 * Message format with an empty pattern whose format factories come from
 * LogFormatTypes.getRedactFormatMap().
 */
package com.zoho.logs.common.format;

import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

/**
 * Masking manipulator
 *
 */
public class MaskingManipulator extends ExtendedMessageFormat {

    /**
     * Constructor
     */
    public MaskingManipulator() {
        super("", LogFormatTypes.getRedactFormatMap());
    }
}
