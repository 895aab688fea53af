package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Base class of deserializer.
 *
 * @param <T> deserialized type
 */
public abstract class JSONBaseDeserializer<T> extends StdDeserializer<T>{

	/**
	 * Plain Object identities serve as attribute keys, so no other context attribute key can match
	 * them.
	 */
	public static final Object INSTANCE_ATTRIBUTE = new Object();	// for holding JSONObject or JSONArray instance.
	public static final Object VALIDATOR_ATTRIBUTE = new Object();	// <Validator<String, Object>>. 
	public static final Object ROOT_FIELDS_ATTRIBUTE = new Object();	// <Set<String>> of root field names. 

	private static final long serialVersionUID = 1L;

	protected JSONBaseDeserializer(Class<T> cls) {
		super(cls);
	}

	/**
	 * Returns either attribute value or new instance.
	 * @param ctxt DeserializationContext
	 * @return instance
	 */
	protected abstract T getInstance(DeserializationContext ctxt);

	/**
	 * Returns null when no validator attribute is set. Any other non-Validator value fails this
	 * cast with a ClassCastException.
	 */
	protected static Validator<String, Object> keyValidator(DeserializationContext ctxt) {
		return (Validator<String, Object>) ctxt.getAttribute(VALIDATOR_ATTRIBUTE);
	}
}
