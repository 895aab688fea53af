package com.zoho.logs.apache.commons.lang3.exception;

import com.zoho.logs.shaded.org.apache.commons.lang3.tuple.Pair;

import java.util.List;
import java.util.Set;

/**
 * Provides methods for storing the context of an exception.
 * 
 */
public interface ExceptionContext {

    /**
     * Adds a value under the label. Because getContextValues returns a list per label, one label
     * can hold several values.
     */
    ExceptionContext addContextValue(String label, Object value);

    /**
     * Both mutators return an ExceptionContext, so calls can be chained.
     */
    ExceptionContext setContextValue(String label, Object value);
    /**
     * Provides all of the context values of the specified label provided for a
     * set of Pair objects.
     * 
     * @return  List of context values for the label.
     */
    List<Object> getContextValues(String label);

    /**
     * Provides the first value of the specified context label.
     * 
     * @return Context value.
     */
    Object getFirstContextValue(String label);

    /**
     * Provides a set of the unique context labels provided.
     * 
     * @return Set of unique context labels.
     */
    Set<String> getContextLabels();

    /**
     * Provides the context as a List of the pairs provided.
     * 
     * @return the context
     */
    List<Pair<String, Object>> getContextEntries();

    /**
     * Provides the contextualized error message based on the given message.
     */
    String getFormattedExceptionMessage(String message);

}
