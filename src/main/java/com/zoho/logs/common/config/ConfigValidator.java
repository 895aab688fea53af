/*
 * Checks a config value after it has been parsed to its type, and throws ConfigException with the
 * key name, the rejected value and a message when the check fails. ConfigDef.parseValue runs the
 * key's validator on the parsed value or default, and AbstractConfig.updateValue runs it before a
 * hot-reloaded value is stored. Each validator casts the value to the class it expects, so it must
 * be paired with a key whose type parses to that class. The NullAllowed variants let null through
 * and otherwise defer to their stricter parent.
 */
package com.zoho.logs.common.config;

import com.zoho.logs.common.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public interface ConfigValidator {
	/**
	 * Returns normally when the value passes; failure is reported only by throwing.
	 */
	void ensureValid(String name, Object value) throws ConfigException;

	/**
	 * The Class Range.
	 */
	public static class Range implements ConfigValidator {
		/**
		 * A null bound means that side is unbounded; atLeast leaves max null.
		 */
		private final Number min;
		private final Number max;

		private Range(Number min, Number max) {
			this.min = min;
			this.max = max;
		}

		public static Range atLeast(Number min) {
			return new Range(min, null);
		}

		public static Range between(Number min, Number max) {
			return new Range(min, max);
		}

		public void ensureValid(String name, Object o) throws ConfigException {
			if (o == null)
				throw new ConfigException(name, null, "Value must be non-null");
			Number n = (Number) o;
			// Both sides are compared as doubles, so Integer, Long or Double values can be checked
			// against any Number bound; for example, atLeast(1) rejects 0 with "Value must be at
			// least 1".
			if (min != null && n.doubleValue() < min.doubleValue())
				throw new ConfigException(name, o, "Value must be at least " + min);
			if (max != null && n.doubleValue() > max.doubleValue())
				throw new ConfigException(name, o, "Value must be no more than " + max);
		}

		/**
		 * For example, between(1, 10) prints "[1,...,10]" and atLeast(0) prints "[0,...]".
		 */
		public String toString() {
			if (min == null && max == null)
				return "[...]";
			else if (min == null)
				return "[...," + max + "]";
			else if (max == null)
				return "[" + min + ",...]";
			else
				return "[" + min + ",...," + max + "]";
		}
	}

	/**
	 * The Class ValidList.
	 */
	public static class ValidList implements ConfigValidator {

		final ValidString validString;

		private ValidList(List<String> validStrings) {
			this.validString = new ValidString(validStrings);
		}

		public static ValidList in(String... validStrings) {
			return new ValidList(Arrays.asList(validStrings));
		}

		@Override
		public void ensureValid(String name, Object value) throws ConfigException {
			// Each element is checked against the same allowed set, so an empty list passes.
			List<String> values = (List<String>) value;
			for (String string : values) 
				validString.ensureValid(name, string);
		}
		
		public String toString() {
			return validString.toString();
		}
	}

	/**
	 * The Class ValidString.
	 */
	public static class ValidString implements ConfigValidator {

		final List<String> validStrings;

		public ValidString(List<String> validStrings) {
			this.validStrings = validStrings;
		}

		public ValidString(String... validStrings) {
			this(Arrays.asList(validStrings));
		}

		public void ensureValid(String name, Object o) throws ConfigException {
			String s = (String) o;
			// List.contains compares with equals, so the match is exact and case-sensitive.
			if (!validStrings.contains(s))
				throw new ConfigException(name, o, "String must be one of: " + StringUtil.combineStrings(", ", validStrings));
		}

		public String toString() {
			return "[" + StringUtil.combineStrings(", ", validStrings) + "]";
		}
	}
	
	/**
	 * The Class NullAllowedValidString.
	 */
	public static class NullAllowedValidString extends ValidString {

		public NullAllowedValidString(List<String> validStrings) {
			super(validStrings);
		}

		public NullAllowedValidString(String... validStrings) {
			super(validStrings);
		}

		public void ensureValid(String name, Object o) throws ConfigException {
			// Null passes here, while the parent check would reject it because null is not in the
			// list.
			if (o != null) {
				super.ensureValid(name, o);
			}
		}
	}
	
	/**
	 * The Class ValidEnum.
	 *
	 * @param <E>
	 *            the element type
	 */
	public static class ValidEnum<E extends Enum<E>> implements ConfigValidator {

		final Class<E> enumClass;

		public ValidEnum(Class<E> enumClass) {
			this.enumClass = enumClass;
		}

		public void ensureValid(String name, Object value) throws ConfigException {
			// Accepts either an enum constant or a string that names one exactly, as Enum.valueOf
			// requires.
			if (!enumClass.isInstance(value)) {
				try {
					Enum.valueOf(enumClass, (String) value);
				} catch (IllegalArgumentException e) {
					throw new ConfigException(name, value, "Value must be one of: " + StringUtil.combineStrings(", ", enumClass.getEnumConstants()));
				}
			}
		}
	}

	/**
	 * The Class ValidURI.
	 */
	public static class ValidURI implements ConfigValidator {

		@Override
		public void ensureValid(String name, Object value) throws ConfigException {
			try {
				// The URI is built only to test its syntax, so relative references also pass.
				new URI((String) value);
			} catch (URISyntaxException e) {
				throw new ConfigException(name, value, "Invalid URI configured");
			}
		}

	}

	/**
	 * The Class NullAllowedValidURI.
	 */
	public static class NullAllowedValidURI extends ValidURI {

		public NullAllowedValidURI() {
			super();
		}

		@Override
		public void ensureValid(String name, Object value) throws ConfigException {
			if (value != null) {
				super.ensureValid(name, value);
			}
		}
	}

	/**
	 * The Class ValidClass.
	 *
	 * @param <E>
	 *            the element type
	 */
	public static class ValidClass<E> implements ConfigValidator {

		public final Class<E> superClass;

		public ValidClass(Class<E> superClass) {
			this.superClass = superClass;
		}

		@Override
		public void ensureValid(String name, Object value) throws ConfigException {
			// Passes when the configured class is superClass itself or a subtype of it.
			if (!superClass.isAssignableFrom((Class<?>) value)) {
				throw new ConfigException(name, value, "Class must implement " + superClass.getName());
			}
		}

		public String getSuperClass() {
			return superClass.toString();
		}
	}

	public static class NonEmptyString implements ConfigValidator {

		public void ensureValid(String name, Object o) throws ConfigException {
			String s = (String) o;
			// Only the empty string is rejected; null passes.
			if (s != null && s.isEmpty())
				throw new ConfigException(name, o, "String must be non-empty");
		}

		public String toString() {
			return "non-empty string";
		}
	}

	public static class SafeInputRegex implements ConfigValidator {
		private String regex;

		public SafeInputRegex(String regex) {
			this.regex = regex;
		}

		@Override
		public void ensureValid(String name, Object o) throws ConfigException {
			String s = (String) o;
			// accepted only when non-empty and not matching the regex
			if(s != null && !s.isEmpty() && !Pattern.matches(regex, s)) {
				return;
			}
			throw new ConfigException(name, o, "invalid character(s) present in the value.");
		}

	}
}
