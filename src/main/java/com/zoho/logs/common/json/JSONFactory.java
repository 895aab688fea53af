/*
 * Returns the one JSONLibrary implementation in use, the JacksonLibrary instance.
 */
package com.zoho.logs.common.json;

public class JSONFactory {

    public static JSONLibrary library() {
        return JacksonLibrary.INSTANCE;
    }
}
