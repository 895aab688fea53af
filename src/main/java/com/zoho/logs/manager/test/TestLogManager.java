/*
 * Builds an ExtendedMessageFormat backed by the shared format map and applies a pattern with one
 * plain argument and one number argument, discarding the result.
 */
package com.zoho.logs.manager.test;

import com.zoho.logs.common.format.LogFormatTypes;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

import java.util.logging.Logger;

public class TestLogManager {

    private static final Logger LOGGER = Logger.getLogger(TestLogManager.class.getName());

    public static void main(String[] args) {
        ExtendedMessageFormat emf = new ExtendedMessageFormat("", LogFormatTypes.getFormatMap());
        // The "#" subformat prints argument 1 with no decimals or grouping.
        emf.applyPattern("logtest {0} {1,number,#}");
    }


}
