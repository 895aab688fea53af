package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Module that adds ability to serialize and deserialize (that is,
 * read and write) {@link JSONObject} and {@link JSONArray} instances.
 */
public class JsonOrgModule extends SimpleModule
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of the module
     */
    private static final String NAME = "JsonOrgModule";

    /**
     * Constructor.
     */
    public JsonOrgModule() {
        // The module reports the version held by PackageVersion.
        super(NAME, PackageVersion.VERSION);
        // Both mappers share these singletons. Per-call state lives in context attributes, not in
        // the deserializer, so sharing them across calls is sound.
        addDeserializer(JSONArray.class, JSONArrayDeserializer.INSTANCE);
        addDeserializer(JSONObject.class, JSONObjectDeserializer.INSTANCE);
        addSerializer(JSONArraySerializer.INSTANCE);
        addSerializer(JSONObjectSerializer.INSTANCE);
    }
}
