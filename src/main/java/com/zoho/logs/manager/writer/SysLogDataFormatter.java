/*
 * Turns each non-empty log record into a syslog line by prefixing a header built from the log
 * manager's header conf and the current time; header records pass through unchanged.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.date.DateTimeUtil;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SysLogDataFormatter implements LogDataFormatter {
      private static final Logger LOGGER = Logger.getLogger(SysLogDataFormatter.class.getName());
      private final LogWriter logWriter;
      
      
      //Common
	  private  boolean proto;
	  private String logTypeName;
	  
	// SysLog Headers
	private String priorityValue;
	private String hostname;
	private String source;
	private DateTimeFormatter dateFormat;


	public SysLogDataFormatter(LogWriter logWriter) {
		LOGGER.log(Level.INFO,"SysLogDataFormatter constructor called with LogWriter {0}",logWriter);
		this.logWriter = logWriter;
		// Type, IP and service name are read once here, so later changes to the header conf do not
		// reach the formatted lines.
		this.logTypeName = logWriter.getLogManager().getLogHeaderConf().getLogType();
		this.hostname = logWriter.getLogManager().getLogHeaderConf().getAppIpAddress();
		this.source =  logWriter.getLogManager().getLogHeaderConf().getServiceName();
		// RFC 3164: priority 13 (user.notice), the one a relay gives a line that has none, and a
		// timestamp such as "Jan  2 10:00:00".
		this.priorityValue = "13";
		this.dateFormat = DateTimeFormat.getFormatter("MMM ppd HH:mm:ss").withLocale(Locale.ENGLISH);
	}

	@Override
	public byte[] formatHeader(byte[] logData) {
		return logData;
	}
    
	@Override
	public byte[] formatData(byte[] logData) {
		LOGGER.log(Level.FINER,"LogData (Object)to be converted into SysLog format is {0}",logData);
		// Empty records are returned as they are, without a syslog header.
		if(logData.length != 0) {
			// new String decodes the bytes with the platform default charset.
			String sysLogData = appendSysLogHeader(new String(logData));		    	
			LOGGER.log(Level.FINER,"LogData (String) afer converted into SysLog format is {0}",sysLogData);
			return LogWriter.getBytes(sysLogData);
		}
		return logData;
	}
	
private String appendSysLogHeader(String logDataInStr) {
  // The timestamp is taken on every call, so each line carries the time of formatting.
  String timeStamp = DateTimeFormat.formatFromEpochMilli(dateFormat, DateTimeUtil.getCurrentTimeMillis());
  // Example: with hostname h and source s, the record x becomes "<13> Jan  2 10:00:00 h s: x".
  String sysLogHeader = "<"+priorityValue+"> "+timeStamp+" "+hostname+" "+source+": ";
  return sysLogHeader+logDataInStr;
  }

}
