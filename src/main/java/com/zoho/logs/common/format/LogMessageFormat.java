package com.zoho.logs.common.format;

import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;
import com.zoho.logs.shaded.org.apache.commons.text.FormatFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A message pattern ("user {0} logged in from {1,e}") with the log format element types on top of
 * MessageFormat's own: "#" hashes the argument, "x" obfuscates it, "e" redacts it and "json" /
 * "jsonarr" pretty-print it (an optional style sets the indent). In indexing mode (1) a redacted
 * argument becomes #REDACTED#; in UI mode (0) it is tagged with its argument index.
 */
public class LogMessageFormat extends ExtendedMessageFormat {
	private static final long serialVersionUID = 1L;
	private static final short INDEXING_MODE = 1;

	private final int[] argumentIndexes;
	private final boolean balancedSingleQuotes;

	public LogMessageFormat(String pattern) {
		this(pattern, INDEXING_MODE);
	}

	public LogMessageFormat(String pattern, short mode) {
		this(pattern, mode, new PatternScan(pattern));
	}

	private LogMessageFormat(String pattern, short mode, PatternScan scan) {
		super(scan.closed(pattern), scan.registry(mode));
		this.argumentIndexes = scan.argumentIndexes.stream().mapToInt(Integer::intValue).toArray();
		this.balancedSingleQuotes = scan.balancedSingleQuotes;
	}

	/**
	 * The argument indexes the pattern refers to, each once, in order of first use.
	 */
	public int[] getArgumentIndexes() {
		return argumentIndexes;
	}

	/**
	 * False when a quote opened in the pattern is never closed, so the rest of it is literal.
	 */
	public boolean isBalancedSingleQuotes() {
		return balancedSingleQuotes;
	}

	/**
	 * Walks the pattern as MessageFormat reads it: a single quote starts or ends literal text, two
	 * stand for one quote, and braces outside quotes delimit format elements.
	 */
	private static final class PatternScan {
		final Set<Integer> argumentIndexes = new LinkedHashSet<>();
		final List<Integer> redactedIndexes = new ArrayList<>();
		final boolean balancedSingleQuotes;
		private final int unclosedQuote;

		PatternScan(String pattern) {
			unclosedQuote = scan(pattern, 0);
			balancedSingleQuotes = unclosedQuote < 0;
			if (!balancedSingleQuotes) {
				// the arguments after an apostrophe left open still travel with the record
				scan(pattern, unclosedQuote + 1);
			}
		}

		/**
		 * Scans from the given index; returns the index of a quote left open, or -1.
		 */
		private int scan(String pattern, int from) {
			int openQuote = -1;
			int depth = 0;
			StringBuilder element = new StringBuilder();
			for (int i = from; pattern != null && i < pattern.length(); i++) {
				char c = pattern.charAt(i);
				if (depth == 0) {
					if (c == '\'') {
						if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
							i++;
						} else {
							openQuote = openQuote < 0 ? i : -1;
						}
					} else if (c == '{' && openQuote < 0) {
						depth = 1;
						element.setLength(0);
					}
				} else if (c == '}' && --depth == 0) {
					addElement(element.toString());
				} else {
					depth += c == '{' ? 1 : 0;
					element.append(c);
				}
			}
			return openQuote;
		}

		/**
		 * The pattern as MessageFormat reads it, for ExtendedMessageFormat, which refuses a quote
		 * left open: the quote is closed at the end, or dropped when nothing follows it.
		 */
		String closed(String pattern) {
			return balancedSingleQuotes ? pattern
					: unclosedQuote == pattern.length() - 1 ? pattern.substring(0, unclosedQuote) : pattern + "'";
		}

		private void addElement(String element) {
			String[] parts = element.split(",", 3);
			try {
				int index = Integer.parseInt(parts[0].trim());
				argumentIndexes.add(index);
				if (parts.length > 1 && parts[1].trim().equals("e")) {
					redactedIndexes.add(index);
				}
			} catch (NumberFormatException e) {
				// not an argument; ExtendedMessageFormat rejects the pattern
			}
		}

		/**
		 * ExtendedMessageFormat asks the "e" factory once per "e" element, in pattern order, which
		 * is the order of redactedIndexes.
		 */
		Map<String, FormatFactory> registry(short mode) {
			Queue<Integer> redacted = new ArrayDeque<>(redactedIndexes);
			Map<String, FormatFactory> registry = new HashMap<>();
			registry.put("#", (name, arguments, locale) -> new LogFormatTypes.HashFormat());
			registry.put("x", (name, arguments, locale) -> new LogFormatTypes.ObfuscateFormat());
			registry.put("e", (name, arguments, locale) -> mode == INDEXING_MODE || redacted.isEmpty()
					? new LogMessageFormats.RedactMessageFormat() : new LogMessageFormats.RedactUIMessageFormat(redacted.poll()));
			registry.put("json", (name, arguments, locale) -> new LogMessageFormats.JSONObjectMessageFormat(arguments == null ? "" : arguments.trim()));
			registry.put("jsonarr", (name, arguments, locale) -> new LogMessageFormats.JSONArrayMessageFormat(arguments == null ? "" : arguments.trim()));
			return registry;
		}
	}
}
