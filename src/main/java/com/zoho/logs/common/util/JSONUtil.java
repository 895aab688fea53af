package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.nio.charset.StandardCharsets;

public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * Smile content starts with the header ":)\n".
     */
    public static boolean isSmileFormat(byte[] bytes) {
        return isSmileFormat(bytes, 0);
    }

    public static boolean isSmileFormat(byte[] bytes, int offset) {
        return bytes != null && offset >= 0 && bytes.length - offset >= 3
                && bytes[offset] == ':' && bytes[offset + 1] == ')' && bytes[offset + 2] == '\n';
    }

    /**
     * True when the text, leading and trailing whitespace aside, is enclosed in braces. The content
     * itself is not parsed.
     */
    public static boolean isJSONObject(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        return s.length() >= 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}';
    }

    public static boolean isJSONObject(byte[] bytes) {
        return bytes != null && isJSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
