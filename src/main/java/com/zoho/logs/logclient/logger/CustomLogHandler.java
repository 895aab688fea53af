/*
 * A file handler whose formatter writes each record's raw message followed by a blank line, with
 * an optional uppercased header at the top of the file.
 */
package com.zoho.logs.logclient.logger;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class CustomLogHandler extends LocalFileHandler {

  public CustomLogHandler(final String filePattern, final String logType, final String header)
      throws SecurityException, IOException {
    super(logType, filePattern);
    setFormatter(new NoOPFormatter(header));
  }

  private static class NoOPFormatter extends Formatter {

    private  final String header;

    private NoOPFormatter(final String header) {
      // The header is uppercased and given a newline once, at construction; a null header falls
      // back to Formatter's default head.
      this.header = header == null ? null : header.toUpperCase()+"\n";
    }

    @Override
    public String getHead(final Handler handler){
      if(this.header != null){
        return this.header;
      }
      return super.getHead(handler);
    }

    @Override
    public String format(final LogRecord record) {
      // The raw message is written with no parameter substitution, level or time.
      return record.getMessage() + "\n\n";
    }
  }
}
