/*
 * Shared character and string constants for separators, comparison operators, brackets, quotes,
 * line endings and the null literal. The escaped variants hold regular-expression text, where a
 * dot or pipe is matched literally.
 */
package com.zoho.logs.common.string;

public class StringConstants {

    public static final char NEW_LINE_CHAR = '\n';

    public static final char HYPHEN_CHAR = '-';

    public static final char EQUAL_TO_CHAR = '=';

    public static final char UNDERSCORE_CHAR = '_';

    public static final char SPACE_CHAR = ' ';

    public static final char COMMA_CHAR = ',';

    public static final char COLON_CHAR = ':';

    public static final char DOT_CHAR = '.';

    public static final char SEMICOLON_CHAR = ';';

    public static final char PIPE_CHAR = '|';

    public static final char BACKWARD_SLASH_CHAR = '\\';

    /**
     * The backslashes are Java escapes only; each value is a single quote character.
     */
    public static final char DOUBLE_QUOTE_CHAR = '\"';

    public static final char SINGLE_QUOTE_CHAR = '\'';

    public static final String DOT = ".";

    public static final String GRAVE_ACCENT = "`";

    /**
     * The value is a backslash followed by a dot, which as a regex matches only a literal dot; DOT
     * used as a regex would match any character.
     */
    public static final String DOT_ESCAPED = "\\.";

    public static final String STAR = "*";

    public static final String EXCLAMATION = "!";

    public static final String DOLLAR = "$";

    public static final String GREATER_THAN_EQUAL_TO = ">=";

    public static final String GREATER_THAN = ">";

    public static final String LESS_THAN_EQUAL_TO = "<=";

    public static final String LESS_THAN = "<";

    public static final String EQUAL_TO = "=";

    public static final String NOT_EQUAL_TO = "!=";

    public static final String EMPTY_STRING = "";

    public static final String UNDERSCORE = "_";

    public static final String COMMA = ",";

    public static final String COMMA_WITH_SPACE = ", ";

    public static final String HASH = "#";

    public static final String PERCENT = "%";

    public static final String PIPE = "|";

    /**
     * The value is a backslash followed by a pipe. An unescaped "|" as a regex is an empty
     * alternation, so "abc".split("|") would give a, b and c.
     */
    public static final String PIPE_ESCAPED = "\\|";

    public static final String SEMICOLON = ";";

    public static final String COLON = ":";

    public static final String SPACE = " ";

    public static final String DOUBLEQUOTE = "\"";

    /**
     * Two double quotes, the doubled form CSV uses to write one quote inside a quoted field.
     */
    public static final String ESCAPE_DOUBLEQUOTE = "\"\"";

    public static final String SLASH = "/";

    public static final String DOUBLE_SLASH = "//";

    /**
     * Carriage return followed by line feed.
     */
    public static final String CLRF = "\r\n";

    public static final String NEW_LINE = "\n";

    public static final String DOUBLE_HYPHEN = "--";

    public static final String HYPHEN = "-";

    public static final String SPACE_HYPHEN_SPACE = " - ";

    public static final String AND = "&";

    public static final String AT = "@";

    public static final String QUESTION = "?";

    public static final String OPEN_BRACKET = "(";

    public static final String CLOSE_BRACKET = ")";

    public static final String OPEN_SQUARE_BRACKET = "[";

    public static final String CLOSE_SQUARE_BRACKET = "]";

    public static final String OPEN_CURLY_BRACES = "{";

    public static final String CLOSE_CURLY_BRACES = "}";

    /**
     * StringChecks.isNull and isNullOrEmpty compare case-insensitively, so text equal to either
     * NULL or NULL_IN_LOWER_CASE matches there.
     */
    public static final String NULL = "NULL";

    public static final String NULL_IN_LOWER_CASE = "null";

}
