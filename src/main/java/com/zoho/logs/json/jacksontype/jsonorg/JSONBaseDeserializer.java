/*
 * Base for the jsonorg deserializers, holding the context attribute keys and the getInstance hook
 * that picks the object to fill.
 */
package com.zoho.logs.json.jacksontype.jsonorg;

import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.deser.std.StdDeserializer;

public abstract class JSONBaseDeserializer<T> extends StdDeserializer<T> {

    /**
     * Plain Object keys compare by identity, so no other context attribute can collide with them.
     */
    public static final Object INSTANCE_ATTRIBUTE = new Object();

    public static final Object VALIDATOR_ATTRIBUTE = new Object();

    private static final long serialVersionUID = 1L;

    protected JSONBaseDeserializer(Class<T> cls) {
        super(cls);
    }

    protected abstract T getInstance(DeserializationContext ctxt);

}
