/*
 * Wraps a CharSequence so that a regex match reading it gives up after a deadline. The constructor
 * fixes the deadline from the current time. charAt, the method a regex matcher uses to read
 * characters, checks the clock once per large batch of reads and throws a RuntimeLogException with
 * code REGEX_TIMEOUT when the deadline has passed. The exception message names the timeout, the
 * pattern, at most the first 100 input characters and an optional hint. length and subSequence
 * pass straight to the wrapped sequence, so only charAt calls are counted.
 */
package com.zoho.logs.common.regex;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;

import java.util.regex.Pattern;

public class TimeOutCharSequence implements java.lang.CharSequence {

    private final CharSequence inner;
    private final int timeoutMillis;
    /**
     * The deadline is absolute, in the same milliseconds DateTimeUtil returns; created at time T
     * with timeoutMillis 500 it is T + 500.
     */
    private final long timeoutTime;
    private final Pattern regularExpression;
    private final Object hint;
    private int iterationCount = 0;
    /**
     * With 10,000,000 the clock is first read on the 10,000,001st charAt call, so a match that
     * finishes in fewer reads never checks the time, and an overrun is noticed only at the next
     * batch boundary.
     */
    private final int checkForEach = 10_000_000;
    private final int maxCharInException = 100;

    public TimeOutCharSequence(CharSequence inner, int timeoutMillis, Pattern regularExpression, Object hint) {
        this.inner = inner;
        this.timeoutMillis = timeoutMillis;
        this.timeoutTime = DateTimeUtil.getCurrentTimeMillis() + timeoutMillis;
        this.regularExpression = regularExpression;
        this.hint = hint;
    }

    public TimeOutCharSequence(CharSequence inner, int timeoutMillis, Pattern regularExpression) {
        this(inner, timeoutMillis, regularExpression, null);
    }

    public int length() {
        return inner.length();
    }

    public char charAt(int index) {
        // Only check the clock every checkForEach accesses to keep the overhead low
        if(iterationCount >= checkForEach) {
            // Resetting before the clock read starts the next batch of reads whether or not the
            // deadline has passed.
            iterationCount = 0;
            if(DateTimeUtil.getCurrentTimeMillis() > timeoutTime) {
                throw new RuntimeLogException(LogException.LogErrorCodes.REGEX_TIMEOUT, prepareErrorMessage());
            }
        }
        iterationCount++;
        return inner.charAt(index);
    }

    private String prepareErrorMessage() {
        // Inputs longer than 100 characters are cut to their first 100 so the message stays
        // bounded; the flag below marks that cut.
        CharSequence shortInner = length() <= maxCharInException ? inner : subSequence(0, maxCharInException);
        StringBuilder sb = new StringBuilder();
        sb.append("Timeout after ").append(timeoutMillis);
        sb.append(" ms using regex '").append(regularExpression);
        sb.append("' on input '").append(shortInner).append("'");
        if (length() > maxCharInException) {
            sb.append(" [partial text]");
        }
        if (hint != null) {
            sb.append(" (hint: ").append(hint).append(")");
        }
        return sb.toString();
    }

    public CharSequence subSequence(int start, int end) {
        return inner.subSequence(start, end);
    }

}
