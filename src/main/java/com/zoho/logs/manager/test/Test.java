/*
 * Holds an empty entry point plus a helper that replaces the root logger's output format. The new
 * format writes each record as one line of timestamp, thread ID, source class, source method,
 * level, message and any stack trace, separated by two spaces.
 */
package com.zoho.logs.manager.test;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Test {

	private static final Logger LOGGER = Logger.getLogger(Test.class.getName());

	
	public static void main(String[] args) throws Exception {
	}
	
	
	
	public static void replaceLogFormat() {
		Logger logger = LOGGER;
		// Climbs parents to reach the root logger, whose handlers most loggers delegate to.
		while(logger.getParent() != null) {
			logger = logger.getParent();
		}

		// Only the first handler is changed; the root must have at least one handler or the array
		// access throws.
		logger.getHandlers()[0].setFormatter(new Formatter() {
			@Override
			public String format(LogRecord record) {
				StringBuilder sb = new StringBuilder(DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(record.getMillis())).append("  ");
				sb.append(record.getThreadID()).append("  ");
				sb.append(record.getSourceClassName()).append("  ");
				sb.append(record.getSourceMethodName()).append("  ");
				sb.append(record.getLevel()).append("  ");
				sb.append(formatMessage(record)).append("  ");
				// A stack trace is appended only when the record carries a throwable.
				if(record.getThrown() != null) {
					String throwable = Throwables.getStackTraceAsString(record.getThrown());
					sb.append(throwable).append("  ");
				}
				
				return sb.append("\n").toString();
			}
		});
	}

	
}
