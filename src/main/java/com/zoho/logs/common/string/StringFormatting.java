/*
 * Static string helpers that join values with separators, split delimited text into lists or sets,
 * read streams into strings, fill ${name} placeholders, and trim, mask, escape or chunk text. The
 * joining helpers mostly append each item plus a separator and then cut the trailing separator.
 * All placeholder substitution runs through one private replacePlaceholders loop, driven by a
 * resolver function that each public variant supplies. The public split overloads funnel into two
 * private StringTokenizer-based methods. Number formatting delegates to
 * HumanReadableNumberFormatter.
 */
package com.zoho.logs.common.string;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.number.HumanReadableNumberFormatter;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.shaded.org.apache.commons.lang3.StringUtils;
import com.zoho.logs.shaded.org.apache.commons.lang3.Strings;
import com.zoho.logs.shaded.org.apache.commons.lang3.builder.ToStringBuilder;
import com.zoho.logs.shaded.org.apache.commons.lang3.builder.ToStringStyle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The only shared state is the immutable compiled pattern below; each call builds its own
 * builders, matchers and tokenizers.
 */
public class StringFormatting {

	/**
	 * The group captures the text between "${" and "}". The reluctant ".*?" makes "${a}${b}" yield
	 * two matches, a and b, rather than one match spanning "a}${b".
	 */
	private static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\$\\{(.*?)\\}");

	/**
	 * Throwing here means even reflective instantiation fails.
	 */
	private StringFormatting() {
		throw new UnsupportedOperationException("Utility class and cannot be instantiated");
	}

	/**
	 * A comma is added whenever the builder already holds any text, including text the caller put
	 * there earlier: empty + "a" gives "a", then + "b" gives "a,b".
	 */
	public static StringBuilder appendWithCommaSeparated(StringBuilder sb, Object item) {
		if (sb.length() != 0) {
			sb.append(",");
		}
		return sb.append(item);
	}

	/**
	 * Each int is widened to long and followed by the combiner, then the last combiner is cut off:
	 * combine("-", 1, 2, 3) builds "1-2-3-" and returns "1-2-3".
	 */
	public static String combine(String combiner, int... numbers) {

		StringBuilder sb = new StringBuilder();
		for (long number: numbers) {
			sb.append(number).append(combiner);
		}

		// With no numbers there is nothing to cut, and with an empty combiner there is no trailing
		// separator to remove.
		if ((sb.length() != 0) && !combiner.equals("")) {
			sb.setLength(sb.length() - combiner.length());
		}

		return sb.toString();
	}

	/**
	 * Mutates and returns the caller's builder; the final combiner is cut unconditionally, so (",
	 * ", [a, b]) appends "a, b".
	 */
	public static StringBuilder combineStrings(StringBuilder sb, String combiner, Collection<?> strings) {
		for (Object s : strings) {
			sb.append(s).append(combiner);
		}
		sb.setLength(sb.length() - combiner.length());
		return sb;
	}

	/**
	 * Same append-then-cut scheme as the collection overload, over varargs.
	 */
	public static StringBuilder combineStrings(StringBuilder sb, String combiner, Object... strings) {
		for (Object s : strings) {
			sb.append(s).append(combiner);
		}
		sb.setLength(sb.length() - combiner.length());
		return sb;
	}

	public static String convertStreamToString(InputStream inputStream) {

		return convertStreamToString(inputStream, false);
	}

	public static String convertStreamToString(InputStream inputStream, boolean stripNewLine) {

		// The "\A" (start of input) delimiter makes next() return the whole remaining stream as
		// one token. Try-with-resources closes the Scanner and with it the stream.
		try (Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
			// An empty stream has no token, so "" is returned.
			if (s.hasNext()) {
				String data = s.next();
				// Only one trailing '\n' is removed: "abc\n\n" becomes "abc\n", and "abc\r\n"
				// keeps its "\r".
				if (stripNewLine && data.charAt(data.length() - 1) == '\n') {
					data = data.substring(0, data.length() - 1);
				}
				return data;
			}
			else {
				return "";
			}
		}
	}

	/**
	 * Reads one byte at a time until the delimiter byte or end of stream. The delimiter is
	 * consumed but not included, so the stream is left just past it. Bytes are decoded with the
	 * platform default charset.
	 */
	public static String getData(InputStream in, int delimiterAscii) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i;
		while ((i = in.read()) != delimiterAscii && i != -1) {
			bos.write(i);
		}
		return new String(bos.toByteArray());
	}

	/**
	 * The argument is cast to ByteArrayInputStream, so any other type throws ClassCastException.
	 * After readAllBytes, reset() rewinds to the mark so the caller can read the same bytes again.
	 */
	public static String getReadableStringFromByteArrayInputStream(Object byteArrayInputStream) {
		if (byteArrayInputStream == null) {
			return null;
		}
		ByteArrayInputStream byteArrInputStream = (ByteArrayInputStream) byteArrayInputStream;
		String readableString = new String(byteArrInputStream.readAllBytes());
		byteArrInputStream.reset();
		return readableString;
	}

	/**
	 * Produces "key:value" pairs separated by single spaces in the map's iteration order. Values
	 * must be non-null because toString is called on each. stripTrailing also drops whitespace at
	 * the end of the last value.
	 */
	public static String convertMapToString(Map<String, Object> inputMap)
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String,Object> entry : inputMap.entrySet()) {
			result.append(entry.getKey()).append(":").append(entry.getValue().toString()).append(" ");
		}
		return result.toString().stripTrailing();
	}

	/**
	 * Deprecated: do not use this method.
	 */
	@Deprecated
	public static String convertToString(Object value) {
		// Unlike convertToStringV2, array and collection elements are rendered with their own
		// toString rather than recursively, so a nested array prints its identity form. Map values
		// do go through this method again.
		if (value == null) {
			return "";
		}
		
		if (value instanceof String) {
			return (String) value;
		}
		
		StringBuilder builder = new StringBuilder();
		// Reflection via Array handles primitive arrays too: new int[]{1, 2} gives "1,2".
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				builder.append(Array.get(value, i).toString());
				builder.append(',');
			}
			// The trailing comma is removed only when something was appended, so an empty array
			// yields "".
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		}
		else if (value instanceof Collection) {
			Collection collection = (Collection) value;
			for (Object obj : collection) {
				builder.append(obj.toString());
				builder.append(',');
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		}
		else if (value instanceof Map) {
			Map map = (Map) value;
			// Entries become "key=value", joined by commas inside braces in key iteration order: a
			// map {a=1, b=[x, y]} renders as "{a=1,b=x,y}".
			builder.append(map.keySet().stream().map(key -> {
				String val = convertToString(map.get(key));
				return key + "=" + val;
			}).collect(Collectors.joining(",", "{", "}")));
		}
		else {
			builder.append(value.toString());
		}
		return builder.toString();
	}

	/**
	 * Every element is converted recursively, so nested arrays and collections flatten into one
	 * comma list and null elements become "". For example, new Object[]{"a", null, List.of(1, 2)}
	 * gives "a,,1,2".
	 */
	public static String convertToStringV2(Object value) {
		if (value == null) {
			return "";
		}

		if (value instanceof String) {
			return (String) value;
		}

		StringBuilder builder = new StringBuilder();
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				builder.append(convertToStringV2(Array.get(value, i)));
				builder.append(',');
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		}
		else if (value instanceof Collection) {
			Collection collection = (Collection) value;
			for (Object obj : collection) {
				builder.append(convertToStringV2(obj));
				builder.append(',');
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		}
		else if (value instanceof Map) {
			Map map = (Map) value;
			builder.append(map.keySet().stream().map(key -> {
				String val = convertToStringV2(map.get(key));
				return key + "=" + val;
			}).collect(Collectors.joining(",", "{", "}")));
		}
		else {
			builder.append(value.toString());
		}
		return builder.toString();
	}

	/**
	 * Returns "" when StringChecks.isEmptyOrNull accepts the array; otherwise null elements are
	 * appended as "null" and setLength drops the final comma.
	 */
	public static String convertToString(String[] strs) {
		if (StringChecks.isEmptyOrNull(strs)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String str : strs) {
			builder.append(str);
			builder.append(',');
		}
		builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * A null array gives null and an empty one gives "". The separator is skipped after the last
	 * index, and null elements become "null".
	 */
	public static String getCommaSepFromArray(Object[] arr) {
		if (arr == null){
			return null;
		}

		StringBuilder str = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			str.append(String.valueOf(arr[i])).append(i == arr.length - 1 ? "" : ",");
		}
		return str.toString();
	}

	/**
	 * The first element is taken unconditionally, then the counter limits the rest: over [a, b, c]
	 * with noOfElements 2 the result is "a,b".
	 */
	public static String getCommaSepFromIterator(Iterator it, int noOfElements) {
		if (!it.hasNext()) {
			return "";
		}

		StringBuilder builder = new StringBuilder(String.valueOf(it.next()));
		--noOfElements;
		while (it.hasNext() && noOfElements != 0) {
			builder.append(",").append(it.next());
			--noOfElements;
		}
		return builder.toString();
	}

	public static String getCommaSepFromList(List list) {
		return getCommaSepFromIterator(list.iterator(), list.size());
	}

	/**
	 * When the array fits, everything is printed with no suffix. Otherwise only the first
	 * noOfElements appear, followed by " ...": five elements with noOfElements 3 give "a,b,c ...".
	 */
	public static String getCommaSepFromJSONArray(JSONArray array, int noOfElements) {
		String suffix = " ...";
		if (array.length() <= noOfElements) {
			noOfElements = array.length();
			suffix = "";
		}
		return getCommaSepFromIterator(array.iterator(), noOfElements) + suffix;
	}

	/**
	 * Each element is cast to JSONObject, and the value stored under key is joined with commas in
	 * array order.
	 */
	public static String getCommaSepFromJSONArray(JSONArray array, String key) {
		Iterator it = array.iterator();
		if (!it.hasNext()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		JSONObject jsonObj = (JSONObject) it.next();

		builder.append(jsonObj.get(key));

		while (it.hasNext()) {
			JSONObject itrJsonObj = (JSONObject) it.next();
			builder.append(',').append(itrJsonObj.get(key));
		}
		return builder.toString();
	}

	/**
	 * A HashSet of already-seen values drops repeats while the first-seen order is kept: values a,
	 * b, a, c give "a,b,c".
	 */
	public static String getUniqCommaSepFromJSONArray(JSONArray array, String key) {
		Set set = new HashSet<>();
		Iterator it = array.iterator();
		if (!it.hasNext()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		JSONObject jsonObj = (JSONObject) it.next();

		builder.append(jsonObj.get(key));
		set.add(jsonObj.get(key));

		while (it.hasNext()) {
			JSONObject itrJsonObj = (JSONObject) it.next();
			Object value = itrJsonObj.get(key);
			if (!set.contains(value)) {
				builder.append(',').append(value);
				set.add(value);
			}
		}
		return builder.toString();
	}

	/**
	 * Each element is wrapped in the quote character without escaping quotes inside it: [x, y]
	 * with '\'' gives "'x','y'".
	 */
	private static String getCommaSepFromIteratorWithQuote(Iterator it, char quote) {
		if (!it.hasNext()) {
			return "";
		}

		StringBuilder builder = new StringBuilder().append(quote).append(it.next()).append(quote);
		while (it.hasNext()) {
			builder.append(',').append(quote).append(it.next()).append(quote);
		}
		return builder.toString();

	}

	public static String getCommaSepFromListWithSingleQuote(Collection list) {
		return getCommaSepFromIteratorWithQuote(list.iterator(), '\'');
	}

	public static String getCommaSepFromListWithDoubleQuote(Collection list) {
		return getCommaSepFromIteratorWithQuote(list.iterator(), '"');
	}

	/**
	 * Passing the set's size prints every element, in whatever order the set's iterator yields.
	 */
	public static String getCommaSepFromSet(Set set) {
		return getCommaSepFromIterator(set.iterator(), set.size());
	}

	public static String getDotSepFromList(List list) {
		return getDotSepFromIterator(list.iterator());
	}

	/**
	 * The first element is cast to String, so a non-String first element throws
	 * ClassCastException; later elements are appended through their string form.
	 */
	private static String getDotSepFromIterator(Iterator it) {
		if (!it.hasNext()) {
			return "";
		}

		StringBuilder builder = new StringBuilder((String)it.next());
		while (it.hasNext()) {
			builder.append(".").append(it.next());
		}
		return builder.toString();
	}

	public static List<String> getStrAsList(String str) {
		return getStrAsList(str, ",", false);
	}

	public static List<String> getTrimmedElementsAsList(String str) {
		return getStrAsList(str, ",", false, true);
	}

	public static List<String> getStrAsList(String str, boolean convertToLowerCase) {
		return getStrAsList(str, ",", convertToLowerCase);
	}

	/**
	 * A null delimiter falls back to the comma overload.
	 */
	public static List<String> getStrAsList(String str, String delimiter) {
		if (delimiter == null) {
			return getStrAsList(str, false);
		}
		// The 5 passed here only sets the initial capacity of the result collection.
		return getStrAsList(str, delimiter, 5, false, false);
	}

	public static List<String> getStrAsList(String str, String delimiter, boolean convertToLowerCase) {
		if (delimiter == null) {
			return getStrAsList(str, convertToLowerCase);
		}
		return getStrAsList(str, delimiter, 5, convertToLowerCase, false);
	}

	public static List<String> getStrAsList(String str, String delimiter, boolean convertToLowerCase, boolean trimElements) {
		if (delimiter == null) {
			return getStrAsList(str, convertToLowerCase);
		}
		return getStrAsList(str, delimiter,5 , convertToLowerCase, trimElements);
	}

	public static Set<String> getStrAsSet(String str) {
		return getStrAsSet(str, false);
	}

	public static Set<String> getStrAsSet(String str, boolean convertToLowerCase) {
		return getStrAsSet(str, ",", convertToLowerCase, false);
	}

	public static Set<String> getStrAsSet(String str, boolean convertToLowerCase, boolean trimElements) {
		return getStrAsSet(str, ",", convertToLowerCase, trimElements);
	}

	public static Set<String> getStrAsSet(String str, String delimiter, boolean convertToLowerCase, boolean trimElements) {
		if (delimiter == null) {
			return getStrAsSet(str, convertToLowerCase);
		}
		return getStrAsSet(str, delimiter,5 , convertToLowerCase, trimElements);
	}

	/**
	 * StringTokenizer treats each character of delimiter as its own separator and never returns
	 * empty tokens, so "a,,b" gives [a, b], and ", " splits on either comma or space. Trimming
	 * happens before lowercasing. Null or empty input returns an empty mutable list.
	 */
	private static List<String> getStrAsList(String str, String delimiter, int listSize, boolean convertToLowerCase, boolean trimElements) {
		List<String> strList = new ArrayList<>(listSize);

		if (StringChecks.isEmptyOrNull(str)) {
			return strList;
		}

		StringTokenizer st = new StringTokenizer(str, delimiter);

		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (trimElements) {
				name = name.trim();
			}
			if (convertToLowerCase) {
				name = name.toLowerCase();
			}
			strList.add(name);
		}
		return strList;
	}

	/**
	 * Same tokenizing as the list version, but duplicates left after trimming and lowercasing
	 * collapse: "A, a" with both flags set gives {"a"}.
	 */
	private static Set<String> getStrAsSet(String str, String delimiter, int listSize, boolean convertToLowerCase, boolean trimElements) {
		Set<String> strList = new HashSet<>(listSize);

		if (StringChecks.isEmptyOrNull(str)) {
			return strList;
		}

		StringTokenizer st = new StringTokenizer(str, delimiter);

		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (trimElements) {
				name = name.trim();
			}
			if (convertToLowerCase) {
				name = name.toLowerCase();
			}
			strList.add(name);
		}
		return strList;
	}

	/**
	 * Drops the first and last characters whatever they are, so "[x]" gives "x". The input needs
	 * at least two characters, or substring throws.
	 */
	public static String getEnclosed(String str) {
		return str.substring(1, str.length() - 1);
	}

	/**
	 * Math.min returns shorter text whole; a negative size throws.
	 */
	public static String getFirstNCharacters(String text, int size){
		return text.substring(0, Math.min(size, text.length()));
	}

	/**
	 * An index of -1, as lastIndexOf reports when nothing is found, returns the whole string. An
	 * index on the last character returns "". For "a.b.c" with "." the index is 3 and the result
	 * is "c".
	 */
	public static String getLastPart(String str, int index){
		String toRet = str;
		if(index == -1) {
			return toRet;
		}

		if(index == str.length()-1) {
			return "";
		}

		toRet = str.substring(index+1);
		return toRet;
	}

	public static String getLastPart(String str, String delimiter){
		return getLastPart(str, str.lastIndexOf(delimiter));
	}

	/**
	 * Cuts after the first occurrence only: ("key=val=x", "=") gives "val=x". When the prefix is
	 * absent, the input is returned unchanged.
	 */
	public static String getSuffix(String str, String prefixString) {
		int index = str.indexOf(prefixString);
		if (index < 0 ) {
			return str;
		}
		return str.substring(index + prefixString.length());
	}

	public static String humanReadableAbsoluteNumber(long number) {
		return HumanReadableNumberFormatter.humanReadableAbsoluteNumber(number);
	}

	/**
	 * Values under 1024 stay in plain bytes. Otherwise the base-1024 exponent picks the unit
	 * letter: 1536 gives exp 1, 1536 / 1024 = 1.5, formatted as "1.50 KB" with the default
	 * locale's decimal separator.
	 */
	public static String humanReadableByteCount(long bytes) {
		int unit = 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		// Floor of log base 1024, so 1048576 gives 2 and the letter 'M'; Long.MAX_VALUE reaches 6,
		// the last letter 'E'.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Defaults: two digits of precision, precision zeros kept, rounding on.
	 */
	public static String humanReadableNumber(long number){
		return humanReadableNumber(number, 2, false, true);
	}

	public static String humanReadableNumber(long number, boolean skipPrecisionZero){
		return humanReadableNumber(number, 2, skipPrecisionZero, true);
	}

	public static String humanReadableNumber(long number, int precision){
		return humanReadableNumber(number, precision, false, true);
	}
	
	public static String humanReadableNumber(long number, boolean skipPrecisionZero,boolean isRoundOperationNeeded){
		return humanReadableNumber(number, 2, skipPrecisionZero, isRoundOperationNeeded);
	}

	public static String humanReadableNumber(long number, int precision, boolean skipPrecisionZero, boolean isRoundOperationNeeded) {
		return HumanReadableNumberFormatter.humanReadableNumber(number, precision, skipPrecisionZero, isRoundOperationNeeded);
	}

	/**
	 * The "," flag groups digits by the default locale: 1234567 gives "1,234,567" in an English
	 * locale.
	 */
	public static String getFormattedValue(int number){
		return String.format("%,d", number);
	}

	public static String getReadableOrExponentialRepresentationNumber(String str, int precision){
		return HumanReadableNumberFormatter.getReadableOrExponentialRepresentationNumber(str, precision);
	}

	/**
	 * One name gives "x is", two give "x and y are", and more give "x, y and N more are", where N
	 * is the count beyond two: five names give "a, b and 3 more are". The array must hold at least
	 * one string.
	 */
	public static String listEllipsis(JSONArray jsonArray) {
		String value;
		switch (jsonArray.length()) {
			case 1 -> value = jsonArray.getString(0) + " is";
			case 2 -> value = jsonArray.getString(0) + " and " + jsonArray.getString(1) + " are";
			default ->
					value = jsonArray.getString(0)
							+ ", "
							+ jsonArray.getString(1)
							+ " and "
							+ (jsonArray.length() - 2)
							+ " more are";
		}
		return value;
	}

	/**
	 * Placeholders with no map entry stay in the output verbatim.
	 */
	public static String replace(String str, Map<String, String> map) {
		return replacePlaceholders(str, placeholder -> map.get(placeholder));
	}

	/**
	 * Only the placeholder equal to the tuple's first value is replaced; every other placeholder
	 * is left as written.
	 */
	public static String replace(String str, Tuple<String, String> tuple) {
		return replacePlaceholders(str, placeholder -> {
			// e.g. input str = "a==b and status==${@component.status@} and x==${@component.@}"
			// tuple is pair of placeholder name, replacement: tuple = (@component.status@, OPEN)
			// tuple is pair of placeholder name, replacement: tuple = (@component.@, ERROR)
			if (tuple.t1().equals(placeholder)) {
				return tuple.t2();
			}
			return null;
		});
	}

	/**
	 * A missing key or a null value resolves to "", so every placeholder is removed: "id=${id}"
	 * with an empty object gives "id=".
	 */
	public static String replacePatternWithValueIfNotNull(String str, JSONObject map) {
		return replacePlaceholders(str, placeholder -> {
			if (!map.has(placeholder)) {
				return "";
			}
			Object val = map.get(placeholder);
			return val != null ? val.toString() : "";
		});
	}

	/**
	 * A missing key or a null value resolves to null, which keeps the "${name}" text in place.
	 */
	public static String replacePatternWithValue(String str, Map<String, Object> map) {
		return replacePlaceholders(str, placeholder -> {
			Object val = map.get(placeholder);
			return val != null ? val.toString() : null;
		});
	}

	/**
	 * For each match the resolver is asked for a value. A null answer rebuilds the original
	 * "${name}" text, and appendTail copies everything after the last match.
	 */
	private static String replacePlaceholders(String str, Function<String, String> resolver) {
		Matcher m = PLACEHOLDER_REGEX.matcher(str);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String placeholder = m.group(1);
			String val = resolver.apply(placeholder);
			if (val == null) {
				val = "${" + placeholder + "}";
			}
			// quoteReplacement makes '$' and '\' in values literal; without it a value such as
			// "$5" would be read as a group reference and fail.
			m.appendReplacement(sb, Matcher.quoteReplacement(val));
		}

		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Only the last occurrence changes: ("a.b.c", ".", "-") gives "a.b-c"; when nothing is found,
	 * the input is returned.
	 */
	public static String replaceLast(String input, String toReplace, String replacement) {
		int pos = input.lastIndexOf(toReplace);
		return pos > -1 ? input.substring(0, pos) + replacement + input.substring(pos + toReplace.length()) : input;
	}

	/**
	 * The search and replacement arrays come from keySet and values of the same map, which iterate
	 * in matching order for standard maps. StringUtils.replaceEach replaces in a single pass, so
	 * "ab" with {a→b, b→c} gives "bc", not "cc".
	 */
	public static String replaceEach(String context, Map<String, String> replaceMap) {
		String[] searchList = toArray(replaceMap.keySet());
		String[] replacementList = toArray(replaceMap.values());
		return StringUtils.replaceEach(context, searchList, replacementList);
	}

	/**
	 * The token is removed only when it ends the string: ("file.txt", ".txt") gives "file".
	 */
	public static String removeLast(String string, String token) {
		if (string.endsWith(token)) {
			return string.substring(0, string.length() - token.length());
		}
		return string;
	}

	/**
	 * Escaped quotes are unescaped first, then doubled backslashes: a\"b becomes a"b and c\\d
	 * becomes c\d.
	 */
	public static String removeEscapedSlashes(String value) {
		if (StringChecks.isNotEmptyOrNull(value)) {
			value = value.replace("\\\"", "\"");
			value = value.replace("\\\\", "\\");
		}
		return value;
	}

	/**
	 * Null and empty inputs are returned as given; String.strip removes Unicode whitespace, not
	 * just characters up to U+0020 as trim does.
	 */
	public static String strip(String string) {
		if (StringChecks.isEmptyOrNull(string)) {
			return string;
		}
		return string.strip();
	}

	/**
	 * The token is used as a regular expression, so a token of "." matches every character and
	 * strip("a.b", ".") gives "".
	 */
	public static String strip(String string,String token){
		return string.replaceAll(token,"");
	}

	public static String stripPortFromIpAddress(String ipAddressWithPort) {

		int colonIndex = ipAddressWithPort.indexOf(":");
		if(colonIndex == -1) {
			return ipAddressWithPort;
		}
		return ipAddressWithPort.substring(0, colonIndex);
	}

	/**
	 * Null or empty gives "", not null. The value is trimmed first, and one pair of quotes is
	 * removed only when both ends carry the same kind: "  \"x\"  " gives x, while a lone quote or
	 * mismatched ends are returned trimmed.
	 */
	public static String stripSurroundingQuotes(String value) {
		if (StringChecks.isEmptyOrNull(value)) {
			return "";
		}

		String trimmed = value.trim();

		boolean doubleQuoted = trimmed.length() >= 2 && trimmed.charAt(0) == '"'
				&& trimmed.charAt(trimmed.length() - 1) == '"';
		boolean singleQuoted = trimmed.length() >= 2 && trimmed.charAt(0) == '\''
				&& trimmed.charAt(trimmed.length() - 1) == '\'';

		if (doubleQuoted || singleQuoted) {
			return trimmed.substring(1, trimmed.length() - 1);
		}
		return trimmed;
	}

	/**
	 * The zero-length array lets toArray allocate a result of the exact size.
	 */
	public static String[] toArray(Collection<String> collection) {
		return collection.toArray(new String[0]);
	}

	/**
	 * Reflection output in short-prefix style reads like "ClassName[field=value,...]".
	 */
	public static String toStringBuilder(Object obj) {
		return ToStringBuilder.reflectionToString(obj, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public static boolean startsWithIgnoreCase(String string, String prefix) {
		return Strings.CI.startsWith(string, prefix);
	}

	/**
	 * Null or empty text gives "-"; longer text is cut to size characters.
	 */
	public static String trimToSize(String text, int size){
		if(text == null || text.isEmpty()){
			return "-";
		}
		if(text.length() > size){
			text = text.substring(0, size);
		}
		return text;
	}

	/**
	 * Puts a backslash before each double quote and backslash, so a"b becomes a\"b;
	 * removeEscapedSlashes reverses these two escapes.
	 */
	public static String prependEscapeCharacter(String value) {
		StringBuilder escapeCharPrepender = new StringBuilder();
		for (Character c : value.toCharArray()) {
			if (c.equals('"') || c.equals('\\')) {
				escapeCharPrepender.append('\\');
			}
			escapeCharPrepender.append(c);
		}
		return escapeCharPrepender.toString();
	}

	/**
	 * Each word gets an upper-case first letter and a lower-case rest, joined by spaces: ["hELLO",
	 * "world"] gives "Hello World". Every word must be non-empty, or substring(0, 1) throws.
	 */
	public static String getStringInTitleCase(String[] words) {
		StringBuilder result = new StringBuilder();

		for(String part : words) {
			result.append(part.substring(0, 1).toUpperCase());
			result.append(part.substring(1).toLowerCase());
			result.append(" ");
		}
		return result.toString().trim();
	}

	/**
	 * Mutates and returns the given list, which must be modifiable. For each entry, one occurrence
	 * of its upper-case form is removed, or else its lower-case form. [ERROR, info] minus [error,
	 * INFO] ends empty, while a mixed-case entry such as "Info" is not matched.
	 */
	public static List<String> negateList(List<String> list, List<String> listToBeRemoved) {
		for(String element: listToBeRemoved){
			if(list.contains(element.toUpperCase())){
				list.remove(element.toUpperCase());
			}
			else if(list.contains(element.toLowerCase())){
				list.remove(element.toLowerCase());
			}
		}
		return list;
	}

	/**
	 * Finds the index-th occurrence, counting from 1: ("a.b.c", ".", 2) finds 1, then searches
	 * from 2, finds 3 and returns it. Fewer occurrences, or an index of 0, give -1. Searching from
	 * j+1 counts overlapping matches.
	 */
	public static int nthIndexOf(String string, String token, int index) {
		int j = -1;
		for(int i = 0; i < index; i++) {
			j = string.indexOf(token,j+1);
			if (j == -1) {
				break;
			}
		}
		return j;
	}

	/**
	 * Null counts as 0; any other value is measured by its String.valueOf form.
	 */
	public static int length(Object o) {
		if (o == null) {
			return 0;
		}

		if (o instanceof String) {
			return ((String)o).length();
		}

		return String.valueOf(o).length();
	}

	/**
	 * Null and empty values are returned untouched, which keeps morphPassword from reading
	 * charAt(0) of an empty string.
	 */
	public static String morphValue(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		return morphPassword(value);
	}

	/**
	 * Always emits five stars: under six characters only the first character is kept, otherwise
	 * the first two and last two, so "secret12" gives "se*****12". The input must be non-empty.
	 */
	public static String morphPassword(String password) {
		if (password.length() < 6) {
			return password.charAt(0) + "*****";
		}
		return password.substring(0, 2) + "*****" + password.substring(password.length() - 2);
	}

	/**
	 * Scans from endIndex - 1 down to startIndex + 1, so startIndex itself is never matched:
	 * ("a,b,c", ',', 0, 4) returns 3.
	 */
	public static int lastIndexOf(String str, char ch, int startIndex, int endIndex) {
		char[] chArray = str.toCharArray();
		for (int i = endIndex - 1; i > startIndex; i--) {
			if (ch == chArray[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The encoder fills a buffer of maxSize bytes. On overflow, the characters consumed so far
	 * form one chunk, and encoding resumes with the rest. The encoder never writes part of a
	 * character, so multi-byte characters stay whole. In UTF-8 with maxSize 3, "héllo" splits into
	 * "hé" (1 + 2 bytes) and "llo".
	 */
	public static List<String> splitStringByByteLength(String src, String encoding, int maxSize) {
		CharsetEncoder characterSetEncoder = Charset.forName(encoding).newEncoder();
		ByteBuffer byteBufferWithLimitedSize = ByteBuffer.allocate(maxSize);
		CharBuffer charBufferOfSrc = CharBuffer.wrap(src);
		List<String> result = new ArrayList<>();
		int pos = 0;
		CoderResult cr;
		do {
			cr = characterSetEncoder.encode(charBufferOfSrc, byteBufferWithLimitedSize, true);
			// CharBuffer.length() counts the characters still unread, so subtracting it from the
			// source length gives the end of this chunk.
			int newpos = src.length() - charBufferOfSrc.length();
			String s = src.substring(pos, newpos);
			result.add(s);
			pos = newpos;
			// rewind puts the position back to 0 while the limit stays at capacity, so the next
			// pass reuses the full buffer.
			byteBufferWithLimitedSize.rewind();
		} while (cr.isOverflow());
		return result;
	}

	public static List<String> splitStringByByteLength(String src, int maxSize) {

		return splitStringByByteLength(src, Charset.defaultCharset().name(), maxSize);
	}

	public static boolean isElementInArray(String value, String[] arr) {
		return StringChecks.isElementInArray(value, arr);
	}

	/**
	 * Cuts chunks of at most maxStringLength characters, preferring the last combiner in each
	 * window and dropping it: ("aa,bb,cc", ',', 5) finds the comma at 2 in "aa,bb", adds "aa",
	 * then adds the remaining "bb,cc" whole. Null input gives an immutable empty list.
	 */
	public static List<String> splitByCombinerAndMaxLength(String str, char combiner, int maxStringLength) {
		if (str == null) {
			return List.of();
		}
		if (maxStringLength <= 0) {
			throw new IllegalArgumentException("maxStringLength must be > 0");
		}

		List<String> result = new ArrayList<>();
		int len = str.length();
		int start = 0;

		while (start < len) {
			int end = Math.min(start + maxStringLength, len);

			if (end == len) {
				result.add(str.substring(start, end));
				break;
			}

			// Because lastIndexOf skips start, a chunk is never empty. It also never sees a
			// combiner sitting exactly at end, the first character of the next window.
			int splitAt = lastIndexOf(str, combiner, start, end);

			// This covers -1 (no combiner in the window): the chunk is hard-cut at the window edge
			// and no character is dropped.
			if (splitAt <= start) {
				result.add(str.substring(start, end));
				start = end;
			}
			else {
				result.add(str.substring(start, splitAt));
				start = splitAt + 1;
			}
		}
		return result;
	}

	/**
	 * The stored value is cast to String, so a non-String value throws ClassCastException; an
	 * absent key or a null value gives defaultValue.
	 */
	@Deprecated
	public static String getDefaultIfNullInMap(Map<String, ?> map, String key, String defaultValue) {
		String actual = (String) map.get(key);
		return actual == null ? defaultValue : actual;
	}
}
