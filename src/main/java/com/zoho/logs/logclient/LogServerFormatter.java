/*
 * Formats java.util.logging records as one line of quoted, space-separated fields in the order
 * named by HEADER, which handlers emit first through getHead. Every field goes into a single
 * reused StringBuilder, so format is synchronized and the builder is emptied after each record.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LogServerFormatter extends Formatter {

    private static final String HEADER = "TIMESTAMP REQ_ID THREAD_ID CLASS_NAME METHOD_NAME LEVEL MESSAGE THROWABLE\n";

    /**
     * Shared across calls; the synchronization on format keeps records from interleaving in it.
     */
    private final StringBuilder sb = new StringBuilder();


    @Override
    public String getHead(Handler h) {
        return HEADER;
    }

    @Override
    public synchronized String format(LogRecord record) {
        append(DateTimeFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(record.getMillis())); //TimeStamp
        append(LogClientThreadLocal.getRequestID()); //Request Id
        append(record.getThreadID()); //Thread Id
        append(record.getSourceClassName()); //Class Name
        append(record.getSourceMethodName()); //Method Name
        append(record.getLevel()); //Level
        append(formatMessage(record)); //Message
        if (record.getThrown() != null) {
            String throwable = Throwables.getStackTraceAsString(record.getThrown());
            append(throwable); //Throwanble
        } else {
            append(null); //Throwanble
        }
        return finalizeAppend();
    }

    /**
     * Wraps the value in double quotes followed by a space, and writes null as "", so the field
     * count stays fixed.
     */
    private void append(Object value) {
        sb.append("\"");
        if(value != null) {
            sb.append(value);
        }
        sb.append("\" ");
    }

    /**
     * Ends the record with a space and two newlines, then resets the builder for the next call.
     */
    private String finalizeAppend() {
        sb.append(" ");
        sb.append('\n');
        sb.append('\n');
        String formattedMsg = sb.toString();
        sb.setLength(0);
        return formattedMsg;
    }

}
