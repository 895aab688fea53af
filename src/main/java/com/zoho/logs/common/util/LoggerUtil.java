package com.zoho.logs.common.util;

import com.zoho.logs.common.date.DateUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {

	private static final Logger	LOGGER							= Logger.getLogger(LoggerUtil.class.getName());
	private static StackTraceElement dummyStackElement;
	private static int 	        defaultStackElementDepth		= 2;
	// Loggers used to avoid logging log lines at a time lesser than a particular interval
	private static final Logger	LOG_PER_INTERVAL_LOGGER			= Logger.getLogger("LOG_PER_INTERVAL_LOGGER");
	private static Map<String, Long> loggerMap					= null;

	static {
		// With parent handlers off, records reach only LogPerMinLogHandler. They are not printed a
		// second time with this class as their source.
		LOG_PER_INTERVAL_LOGGER.setUseParentHandlers(false);
		LOG_PER_INTERVAL_LOGGER.addHandler(new LogPerMinLogHandler());

		dummyStackElement		= new StackTraceElement(LoggerUtil.class.getName(), "logPerMinute", "LoggerUtil.java", 0);
		loggerMap				= new HashMap<String, Long>();
	}

	/**
	 * Logs messages at an interval specified by intervalInMillis.
	 * Implemented for use when some log lines are to be noisy and suppressing them is needed.
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The log message
	 * @param loggerKey The logger key, this will be used to uniquely identify a logger after first logging it.
	 * @param intervalInMillis The interval at which the log lines are to be logged
	 */
	public static void logPerXMillis(final Logger logger, final Level level, final String msg, final String loggerKey, final long intervalInMillis) {
		if(isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
			// The Throwable and Logger must stay last, in this order, for LogPerMinLogHandler to
			// unpack them.
			LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[] {new Throwable(), logger});
			clearMapIfNeeded();
		}
	}

	/**
	 * To log Exception per x millis with throwables
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param e The exception
	 * @param loggerKey The unique key for the log
	 * @param intervalInMillis The interval for which the log is needed
	 */
	public static void logPerXMillis(final Logger logger, final Level level, final String msg, final Exception e, final String loggerKey, final long intervalInMillis) {
		if(isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
			LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[] {new Throwable(), logger, e});
			clearMapIfNeeded();
		}
	}

	/**
	 * Logs arrays with throwables 
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param args The array of args
	 */
	public static void logPerXMillis(final Logger logger, final Level level, final String msg, final Object[] args, final String loggerKey, final long intervalInMillis) {
		if(isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
			// args must be non-null. The two extra slots hold the Throwable and the Logger.
			Object[] loggerArgs = Arrays.copyOf(args, args.length+2, Object[].class);
			loggerArgs[loggerArgs.length-2]	= new Throwable();
			loggerArgs[loggerArgs.length-1]	= logger;
			LOG_PER_INTERVAL_LOGGER.log(level, msg, loggerArgs);
			clearMapIfNeeded();
		}
	}

	/**
	 * Logs single params with throwables
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param arg The argument to be logged
	 */
	public static void logPerXMillis(final Logger logger, final Level level, final String msg, final Object arg,
			final String loggerKey, final long intervalInMillis) {
		if(isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
			// arg comes first, so the handler's Logger-last branch strips the two trailing entries
			// and keeps arg.
			LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[] {arg, new Throwable(), logger});
			clearMapIfNeeded();
		}
	}

	/**
	 * Logs messages at intervals of 1 minute.
	 * Implemented for use when some log lines are to be noisy and suppressing them is needed.
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The log message
	 * @param loggerKey The logger key, this will be used to uniquely identify a logger after first logging it.
	 */
	public static void logPerMinute(final Logger logger, final Level level, final String msg, final String loggerKey) {
		logPerXMillis(logger, level, msg, loggerKey, 60000L);
	}

	/**
	 * To log Exception per minute with throwables
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param e The exception
	 */
	public static void logPerMinute(final Logger logger, final Level level, final String msg, final Exception e
			, final String loggerKey) {
		logPerXMillis(logger, level, msg, e, loggerKey, 60000L);
	}

	/**
	 * Logs arrays with throwables 
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param args The array of args
	 */
	public static void logPerMinute(final Logger logger, final Level level, final String msg, final Object[] args
			, final String loggerKey) {
		logPerXMillis(logger, level, msg, args, loggerKey, 60000L);
	}

	/**
	 * Logs single params with throwables
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param args The arguments
	 */
	public static void logPerMinute(final Logger logger, final Level level, final String msg, final Object args
			, final String loggerKey) {
		logPerXMillis(logger, level, msg, args, loggerKey, 60000L);
	}

	/**
	 * Logs messages at intervals of 10 minutes.
	 * Implemented for use when some log lines are to be noisy and suppressing them is needed.
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The log message
	 * @param loggerKey The logger key, this will be used to uniquely identify a logger after first logging it.
	 */
	public static void logPerTenMinutes(final Logger logger, final Level level, final String msg, final String loggerKey) {
		logPerXMillis(logger, level, msg, loggerKey, 600000L);
	}

	/**
	 * To log Exception per 10 minutes with throwables
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param e The exception
	 */
	public static void logPerTenMinutes(final Logger logger, final Level level, final String msg, final Exception e
			, final String loggerKey) {
		logPerXMillis(logger, level, msg, e, loggerKey, 600000L);
	}

	/**
	 * Logs arrays with throwables 
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param args The array of args
	 */
	public static void logPerTenMinutes(final Logger logger, final Level level, final String msg, final Object[] args
			, final String loggerKey) {
		logPerXMillis(logger, level, msg, args, loggerKey, 600000L);
	}

	/**
	 * Logs single params with throwables
	 * @param logger The logger
	 * @param level The log level
	 * @param msg The message
	 * @param args The arguments
	 */
	public static void logPerTenMinutes(final Logger logger, final Level level, final String msg, final Object args
			, final String loggerKey) {
		logPerXMillis(logger, level, msg, args, loggerKey, 600000L);
	}

	/**
	 * Checks if a log line is eligible to be logged at the point of invocation or not
	 * @param loggerKey The logger key
	 * @param logger The logger
	 * @param level The log level
	 * @param intervalInMillis The checking interval
	 * @return Boolean Log is eligible?
	 */
	private static synchronized boolean isLogNeededNow(String loggerKey, final Logger logger
			, final Level level, final long intervalInMillis) {
		// The level is checked first so that disabled levels never record a timestamp for the key.
		if(!logger.isLoggable(level)) {
			return false;
		}
		// The first call for a key always logs. Keys are not scoped per logger, so two loggers
		// that use one key share one timer.
		if(!loggerMap.containsKey(loggerKey)) {
			loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
			return true;
		}
		long lastLoggedTime		= loggerMap.get(loggerKey);
		// The interval must be strictly exceeded. With 60000, a line logged at t=0 is suppressed
		// at t=60000 and logged at t=60001.
		if(DateUtil.getCurrentTimeMillis()-lastLoggedTime > intervalInMillis) {
			loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * Clears map if too many loggers
	 */
	private static synchronized void clearMapIfNeeded() {
		// Past 1000 keys the whole map is dropped, so every key logs again on its next call.
		if(loggerMap.size() > 1000) {
			loggerMap.clear();
		}
	}

	/**
	 * The element at defaultStackElementDepth of a fresh Throwable is taken as the caller. It
	 * falls back to dummyStackElement when none is found.
	 */
	private static StackTraceElement getCallersStackElement() {
		StackTraceElement result	= null;
		try {
			Throwable t = new Throwable();
			result		= ThrowablesUtil.getStackTraceElement(t,defaultStackElementDepth);
		}
		catch(Exception e) {
			LOGGER.log(Level.FINER,"Exception while getting callers stack element",e);
		}
		if(result != null) {
			return result;
		}
		return dummyStackElement;
	}

	/**
	 * The class is just used for getting the string value of the byte array after all the log checks are passed
	 */
	public static class StringByteArrayWrapper {
		String str;
		byte[] ba;
		public StringByteArrayWrapper(byte[] ba) {
			this.ba = ba;
		}
		
		@Override
		public String toString() {
			// The String is built at most once, on the first toString, using the platform default
			// charset. It is not rebuilt if ba changes afterwards.
			if(str == null) {
				str = new String(ba);
			}
			return str;
		}
	}
}
