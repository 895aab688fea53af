/*
 * Replaces every dot in a key with an underscore before the standard JSONKeyValidator rules run,
 * so "host.name" is validated as "host_name".
 */
package com.zoho.logs.common.json;

/**
 * Key validator that replaces ".(dot)" in the key with "_(underscore)".
 */
public class DotToUnderscoreJsonKeyValidator extends JSONKeyValidator {
    public static final DotToUnderscoreJsonKeyValidator INSTANCE = new DotToUnderscoreJsonKeyValidator();

    


    @Override
    public Object validate(String key) {
        return super.validate(manipulateDotFormatConvention(key));
    }

    /**
     * A null key passes through unchanged, so the parent validator's null check still applies.
     */
    private String manipulateDotFormatConvention(String key) {
        if (key == null) {
            return null;
        }
        if (key.contains(".")) {
            return key.replace(".", "_");
        }
        return key;
    }
}
