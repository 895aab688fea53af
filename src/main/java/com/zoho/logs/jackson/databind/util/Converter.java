package com.zoho.logs.jackson.databind.util;

import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JavaType;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * Converter defines interface that is used to convert from a POJO value
 * into another POJO value: commonly this process is used as part of
 * serialization (conversion from some type into well-known type Jackson
 * knows how to serialize) and deserialization (conversion into intermediate
 * type that Jackson knows how to process before conversion to target
 * serializable type).
 *<p>
 * NOTE: generally implementations must be annotated to indicate types converter
 * can convert from and to.
 */
public interface Converter<IN,OUT>
{
    /**
     * Method that is called to perform actual conversion.
     */
    public OUT convert(IN value);
    
    /**
     * Method called to get details about expected input type for
     * this converter; useful for validation, and may be used for
     * some optimizations.
     */
    public JavaType getInputType(TypeFactory typeFactory);

    /**
     * Method called to get details about type of output type that this converter
     * uses during conversion. Typically called to verify compatibility as well
     * as for informational purposes.
     */
    public JavaType getOutputType(TypeFactory typeFactory);
    
    /**
     * Helper class that may be used in annotations to indicate that no conversion
     * is to be done.
     */
    public abstract static class None implements Converter<Object,Object> { }
}
