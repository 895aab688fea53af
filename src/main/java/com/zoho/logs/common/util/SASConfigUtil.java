package com.zoho.logs.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the host's SAS configuration, reached by reflection so there is no compile-time
 * dependency on it.
 */
public class SASConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(SASConfigUtil.class.getName());
    private static final String SAS_CONFIGURATION_CLASS = "com.zoho.conf.Configuration";
    private static final String DC_MODE_KEY = "dc.mode";

    private SASConfigUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * The configured DC mode, or null when the configuration class is absent or has no value.
     */
    public static String getDCMode() {
        try {
            if (!ReflectionUtil.isClassPresent(SAS_CONFIGURATION_CLASS, SASConfigUtil.class.getClassLoader())) {
                return null;
            }
            Class<?> confClass = ReflectionUtil.getClassWithoutInit(SAS_CONFIGURATION_CLASS);
            return (String) ReflectionUtil.getMethod(confClass, "getString", String.class).invoke(null, DC_MODE_KEY);
        } catch (Exception | Error e) {
            LOGGER.log(Level.INFO, "Exception while reading the DC mode from the SAS configuration", e);
            return null;
        }
    }
}
