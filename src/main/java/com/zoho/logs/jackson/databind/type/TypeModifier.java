package com.zoho.logs.jackson.databind.type;

import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JavaType;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.type.TypeBindings;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Type;

/**
 * Abstract class that defines API to "modify" Java types used by a given
 * {@link TypeFactory} instance. Implementations should construct and
 * return either the input type, as-is, or newly constructed type.
 */
public abstract class TypeModifier
{
    /**
     * Implementations return the given type as-is to leave it unchanged, or a newly constructed
     * type; context holds the type bindings in effect.
     */
    public abstract JavaType modifyType(JavaType type, Type jdkType,
                                        TypeBindings context, TypeFactory typeFactory);
}
