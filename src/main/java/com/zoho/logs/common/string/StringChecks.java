/*
 * Static string predicates: null, empty and blank checks; null-tolerant equality; case-insensitive
 * parsing of "true"; a regex email check; and case-insensitive prefix, containment and
 * list-membership tests built on commons-lang Strings.CI. The private constructor throws, so the
 * class is used only through its static methods.
 */
package com.zoho.logs.common.string;

import com.zoho.logs.shaded.org.apache.commons.lang3.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringChecks {

    private StringChecks(){
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    private static final Pattern EMAIL = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(-+[A-Za-z0-9]+)*(\\.[A-Za-z0-9]+(-+[A-Za-z0-9]+)*)*(\\.[A-Za-z]{2,})$");

    public static boolean isEmptyOrNull(String str) {
        // For a String, whitespace-only text counts as empty: "  " gives true. The StringBuilder
        // overload below only tests the length, so a builder holding spaces gives false.
        return str == null || str.length() == 0 || str.trim().isEmpty();
    }

    public static boolean isEmptyOrNull(StringBuilder strBuilder) {
        return strBuilder == null || strBuilder.length() == 0;
    }

    public static boolean isEmptyOrNull(String[] strs) {
        return strs == null || strs.length == 0;
    }

    public static boolean isNotEmptyOrNull(String str) {
        return !isEmptyOrNull(str);
    }

    public static boolean isNotEmptyOrNull(StringBuilder strBuilder) {
        return !isEmptyOrNull(strBuilder);
    }

    public static boolean isNotEmptyOrNull(String[] strs) {
        return !isEmptyOrNull(strs);
    }

    public static boolean equals(String s1, String s2) {
        if(s1 == null) {
            return s2 == null;
        }
        // Two nulls are equal here, and a null never equals a non-null.
        return s1.equals(s2);
    }

    public static boolean notEquals(String s1, String s2) {
        return !equals(s1, s2);
    }

    public static boolean isNull(String str) {
        // Throws NullPointerException on null. It tests for the literal text null in any case, so
        // "NULL" gives true.
        return str.equalsIgnoreCase("null");
    }

    public static boolean isNullOrEmpty(String str) {
        // The short-circuit returns true for null before equalsIgnoreCase runs; blank text and any
        // casing of "null" also give true.
        return isEmptyOrNull(str) || str.equalsIgnoreCase("null");
    }

    public static boolean isTrue(final String str) {
        if(str == null) {
            return false;
        }
        return "true".equalsIgnoreCase(str);
    }

    public static boolean isTrue(final Map<String,?> map,final String key,final boolean defaultValue){
        // A Boolean value is returned as is, and a missing or null value gives defaultValue. Any
        // other value is cast to String, so an Integer throws ClassCastException, and a String
        // other than "true" in any case gives false.
        Object actual = map.get(key);
        if(actual instanceof Boolean){
            return (Boolean) actual;
        }
        if(actual == null){
            return defaultValue;
        }
        return isTrue((String)actual);
    }

    public static boolean isFalse(final String str) {
        // Null gives true here, since isTrue(null) is false.
        return !isTrue(str);
    }

    public static boolean isValidEmail(String str) {
        return EMAIL.matcher(str).matches();
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
    	return Strings.CI.startsWith(string, prefix);
    }

    public static boolean ignoreCaseContains(List<String> headerList, String containsValue) {
        // Null list entries are tolerated because containsValue is the receiver; a null
        // containsValue throws NullPointerException when the method reference is created.
        return headerList.stream().anyMatch(containsValue::equalsIgnoreCase);
    }

    public static boolean containsIgnoreCase(String source, String target) {
        return Strings.CI.contains(source, target);
    }

    /**
     * To Check whether String value that present in array arr or not
     * @param value
     * 		     String value to be validated
     * @param arr
     *           String array
     * @return status
     *         If it's true, it indicates the given value exists in array
     */
    public static boolean isElementInArray(String value, String[] arr) {
        // A null arr gives false. A null value with a non-null arr throws NullPointerException
        // when value::equals is formed, even for an empty array.
        return arr!=null && Arrays.stream(arr).anyMatch(value::equals);
    }

}
