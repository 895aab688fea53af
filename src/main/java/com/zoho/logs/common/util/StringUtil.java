/*
 * Static helpers that mostly pass straight to StringChecks and StringFormatting and return their
 * results unchanged. Only isEmpty and isNotEmpty hold logic of their own. Each combineStrings
 * overload supplies a new StringBuilder and returns its text.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.string.StringChecks;
import com.zoho.logs.common.string.StringFormatting;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One entry point for the string helpers of {@link StringChecks} and {@link StringFormatting}.
 */
public class StringUtil {

    private StringUtil() {
        // Throwing here also stops an instance from being made by reflection through the private
        // constructor.
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * Unlike {@link #isEmptyOrNull(String)}, text of spaces only is not empty.
     */
    public static boolean isEmpty(String str) {
        // Only null and zero-length text count as empty; a single space is not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        // Exactly the negation of isEmpty, so a string of spaces is not empty here.
        return !isEmpty(str);
    }

    public static boolean isEmptyOrNull(String str) {
        return StringChecks.isEmptyOrNull(str);
    }

    public static boolean isNotEmptyOrNull(String str) {
        return StringChecks.isNotEmptyOrNull(str);
    }

    public static boolean isNullOrEmpty(String str) {
        return StringChecks.isNullOrEmpty(str);
    }

    public static boolean equals(String s1, String s2) {
        return StringChecks.equals(s1, s2);
    }

    public static boolean isTrue(Map<String, ?> map, String key, boolean defaultValue) {
        return StringChecks.isTrue(map, key, defaultValue);
    }

    public static String combineStrings(String combiner, Collection<?> strings) {
        // A new builder on each call, so nothing is shared between callers.
        return StringFormatting.combineStrings(new StringBuilder(), combiner, strings).toString();
    }

    public static String combineStrings(String combiner, Object... strings) {
        // The varargs form joins the arguments in the order they are given.
        return StringFormatting.combineStrings(new StringBuilder(), combiner, strings).toString();
    }

    public static String convertStreamToString(InputStream inputStream, boolean stripNewLine) {
        return StringFormatting.convertStreamToString(inputStream, stripNewLine);
    }

    public static String humanReadableNumber(long number) {
        return StringFormatting.humanReadableNumber(number);
    }

    public static String humanReadableByteCount(long bytes) {
        // The same result as SizeUtil.getBytesinReadableFormat, which calls this formatter too.
        return StringFormatting.humanReadableByteCount(bytes);
    }

    public static List<String> negateList(List<String> list, List<String> listToBeRemoved) {
        return StringFormatting.negateList(list, listToBeRemoved);
    }

    public static String trimToSize(String text, int size) {
        return StringFormatting.trimToSize(text, size);
    }

    public static List<String> getStrAsList(String str) {
        return StringFormatting.getStrAsList(str);
    }

    public static String getLastPart(String str, String delimiter) {
        return StringFormatting.getLastPart(str, delimiter);
    }

    public static String getSuffix(String str, String prefixString) {
        return StringFormatting.getSuffix(str, prefixString);
    }

    public static String getEnclosed(String str) {
        return StringFormatting.getEnclosed(str);
    }

    public static String getFirstNCharacters(String text, int size) {
        return StringFormatting.getFirstNCharacters(text, size);
    }

    public static String getDefaultIfNullInMap(Map<String, ?> map, String key, String defaultValue) {
        return StringFormatting.getDefaultIfNullInMap(map, key, defaultValue);
    }

    public static int length(Object o) {
        return StringFormatting.length(o);
    }

    public static String morphPassword(String password) {
        return StringFormatting.morphPassword(password);
    }
}
