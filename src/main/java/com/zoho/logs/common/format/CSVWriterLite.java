/*
 * Builds delimiter-separated records one value at a time. It writes either into an internal
 * StringBuilder (write, then endRecord returns the text) or straight to an OutputStream
 * (writeToStream, then endRecordOfStream). Both paths share the first flag, which suppresses the
 * column delimiter before a record's first value and is reset when a record ends. A value
 * containing the column delimiter, a double quote, CR or LF is wrapped in quotes, and embedded
 * quotes are escaped per EscapeMode. The stream methods write to outputStream, which only the
 * two-argument constructor sets.
 */
package com.zoho.logs.common.format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CSVWriterLite {
    /**
     * DOUBLE escapes a quote by doubling it and BACKSLASH by putting a backslash before it; in
     * both modes the value is also wrapped in quotes.
     */
    enum EscapeMode {BACKSLASH, DOUBLE}
    private static final char DEFAULT_COLUMN_DELIMITER =' ';
    private static final char DEFAULT_RECORD_DELIMITER ='\n';
    private static final EscapeMode DEFAULT_ESCAPE_MODE = EscapeMode.DOUBLE;

    private final char columnDelimiter;
    private final char recordDelimiter;
    private final EscapeMode escapeMode;
    private final StringBuilder buffer = new StringBuilder();
    //Note: If the OutputStream is not provided, buffer is used.
    private OutputStream outputStream = null;
    /**
     * True until the current record's first value is written; endRecord and endRecordOfStream set
     * it back to true.
     */
    private boolean first = true;

    public CSVWriterLite(char columnDelimiter, char recordDelimiter, EscapeMode escapeMode){
        this.columnDelimiter=columnDelimiter;
        this.recordDelimiter=recordDelimiter;
        this.escapeMode=escapeMode;
    }

    public CSVWriterLite(char columnDelimiter, OutputStream outStream){
        this.columnDelimiter=columnDelimiter;
        this.recordDelimiter=DEFAULT_RECORD_DELIMITER;
        this.escapeMode=DEFAULT_ESCAPE_MODE;
        this.outputStream = outStream;
    }

    public CSVWriterLite(){
        this(DEFAULT_COLUMN_DELIMITER,DEFAULT_RECORD_DELIMITER,DEFAULT_ESCAPE_MODE);
    }


    private void appendColumnDelimiter() {
        if(first){
            first=false;
        }else{
            buffer.append(columnDelimiter);
        }
    }

    /**
     * Example with the no-argument constructor: write("a"), write("b c"), endRecord() yields a "b
     * c" and a newline, because the space delimiter forces quotes around the second value.
     */
    public void write(String value){
        appendColumnDelimiter();
        boolean quotesNeeded=isQuotesNeeded(value);
        if(quotesNeeded){ buffer.append('\"'); }
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            if(c=='\"'){ buffer.append(escapeMode==EscapeMode.BACKSLASH ? '\\' : '\"'); }
            buffer.append(c);
        }
        if(quotesNeeded){ buffer.append('\"'); }
    }

    public void writeToStream(String value) throws IOException{
        appendColumnDelimiterToStream();
        boolean quotesNeeded=isQuotesNeeded(value);
        if(quotesNeeded){ outputStream.write('\"'); }
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            if(c=='\"'){ outputStream.write(escapeMode==EscapeMode.BACKSLASH ? '\\' : '\"'); }
            // UTF-8 bytes of the character, or of the surrogate pair it starts
            outputStream.write((Character.isHighSurrogate(c) && i+1<value.length() ? value.substring(i, ++i+1) : String.valueOf(c)).getBytes(StandardCharsets.UTF_8));
        }
        if(quotesNeeded){ outputStream.write('\"'); }
    }

    /**
     * Passing false always writes the delimiter and leaves first unchanged; each delimiter goes
     * through OutputStream.write(int), which emits only the char's low eight bits.
     */
    public void appendColumnDelimiterToStream(boolean isFirstCheckNeeded) throws IOException{
        if (isFirstCheckNeeded && first){
            first = false;
            // new entry. dont write a delimiter
        }else{
            outputStream.write(columnDelimiter);
        }
    }

    private void appendColumnDelimiterToStream() throws IOException{
        appendColumnDelimiterToStream(true);
    }

    public void endRecordOfStream() throws IOException{
        outputStream.write(recordDelimiter);
        first=true;
    }

    public String endRecord(){
        buffer.append(recordDelimiter);
        String value=buffer.toString();
        buffer.setLength(0);
        first=true;
        return value;
    }

    private boolean isQuotesNeeded(String value){
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            if(c==columnDelimiter || c=='\"' || c=='\n' || c=='\r'){
                return true;
            }
        }
        return false;
    }
}
