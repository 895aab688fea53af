package com.zoho.logs.apache.commons.lang3.text;

import java.text.Format;
import java.util.Locale;

/**
 * <p>
 * Creates Format instances.
 * </p>
 */
public interface FormatFactory {
    /**
     * Gets a Format instance.
     * 
     * @param formatName
     *            the name of the format type, normally derived from the class
     *            of the format instance, e.g. 'number' or 'date'
     * @param arguments
     *            the arguments used to construct the format instance, the
     *            meaning of these arguments is defined by the format itself,
     *            not this factory.
     * @param locale
     *            the locale, null means the system default
     * @return the format object
     */
    Format getFormat(String formatName, String arguments, Locale locale);
}
