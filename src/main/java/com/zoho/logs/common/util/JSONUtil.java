package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONObject;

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

    /**
     * The same test on UTF-8 bytes, without decoding them: the characters String.trim removes and
     * the braces are single bytes in UTF-8.
     */
    public static boolean isJSONObject(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        int start = 0;
        int end = bytes.length - 1;
        while (start <= end && (bytes[start] & 0xff) <= ' ') {
            start++;
        }
        while (end > start && (bytes[end] & 0xff) <= ' ') {
            end--;
        }
        return end > start && bytes[start] == '{' && bytes[end] == '}';
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
