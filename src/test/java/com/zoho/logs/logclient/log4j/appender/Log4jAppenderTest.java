/*
 * Runs four small applications, each in its own host JVM started by HostAgent, and inspects the
 * records the agent posted. A log4j 1.2 properties file sends events to Log4jAppender and to a
 * CustomizedRFA file. A log4j2 XML file loads Log4j2Appender and Log4j2JULBridge through its
 * packages attribute, and a custom JUL LogManager routes JUL records into log4j 1.2. With line
 * numbers enabled, both appenders must report the caller's class and line. Each main logs marked
 * messages, then blocks in HostAgent.awaitReceived until they arrive.
 */
package com.zoho.logs.logclient.log4j.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.logclient.HostAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applications on log4j 1.2 and log4j2 with the project's appenders named in their configuration
 * files, and a JUL application bridged to log4j 1.2 by its LogManager.
 */
class Log4jAppenderTest {

	@TempDir
	Path dir;

	public static class Log4jApp {
		public static void main(String[] args) throws Exception {
			org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("billing.Invoice");
			logger.info("invoice queued l4j-0");
			// The error carries a throwable, so the record must include its exception text
			// "java.lang.IllegalStateException: boom".
			logger.error("invoice failed l4j-1", new IllegalStateException("boom"));
			HostAgent.awaitReceived("l4j-1");
		}
	}

	public static class Log4j2App {
		public static void main(String[] args) throws Exception {
			// This JUL record goes to the ApplicationLogHandler named in logging.properties; it
			// has no marker and is not checked.
			java.util.logging.Logger.getLogger("payments").info("payments starting");
			org.apache.logging.log4j.LogManager.getLogger("payments.Pay").warn("payment declined l4j2-1");
			// Logger legacy is routed only to the JUL bridge without additivity, so this event
			// arrives through JUL as an application record rather than through Log4j2Appender.
			org.apache.logging.log4j.LogManager.getLogger("legacy").error("legacy down l4j2-2");
			HostAgent.awaitReceived("l4j2-1", "l4j2-2");
		}
	}

	public static class BridgedJulApp {
		public static void main(String[] args) throws Exception {
			// The {0} parameter is filled with "ok", so the message checked is "bridge ok jb-1",
			// and the logger keeps its JUL name in the record.
			java.util.logging.Logger.getLogger("bridged.Jul").log(java.util.logging.Level.WARNING, "bridge {0} jb-1", "ok");
			HostAgent.awaitReceived("jb-1");
		}
	}

	public static class LineNumberApp {
		public static void main(String[] args) throws Exception {
			// Each message ends with the number of the line it was logged on, read from a
			// Throwable created on that same line, for comparison with the record's line_no.
			org.apache.log4j.Logger.getLogger("billing.Invoice").info("l4j-ln " + new Throwable().getStackTrace()[0].getLineNumber());
			org.apache.logging.log4j.LogManager.getLogger("payments.Pay").info("l4j2-ln " + new Throwable().getStackTrace()[0].getLineNumber());
			HostAgent.awaitReceived("l4j-ln", "l4j2-ln");
		}
	}

	/**
	 * The file path is filled in with String.format, so the pattern's percent signs are doubled;
	 * after formatting it reads %p %m%n.
	 */
	private static final String LOG4J_PROPERTIES = String.join("\n", "log4j.rootLogger=INFO, zl, file",
			"log4j.appender.zl=com.zoho.logs.logclient.log4j.appender.Log4jAppender", "log4j.appender.zl.logtype=log4japp",
			"log4j.appender.zl.category=billing", "log4j.appender.zl.whitelistFields=req_id",
			"log4j.appender.file=com.zoho.logs.logclient.log4j.appender.CustomizedRFA", "log4j.appender.file.File=%s",
			"log4j.appender.file.bufferedIO=true", "log4j.appender.file.FlushThresholdLevel=ERROR",
			"log4j.appender.file.layout=org.apache.log4j.PatternLayout", "log4j.appender.file.layout.ConversionPattern=%%p %%m%%n");

	@Test
	void log4jEventReachesTheLogServiceAndTheFileFlushesAtItsThreshold() throws Exception {
		try (HostAgent host = new HostAgent(dir, "log4japp")) {
			host.loggingProperties();
			Path file = dir.resolve("app.log");
			Path config = host.file("log4j.properties", String.format(LOG4J_PROPERTIES, file));
			host.run(Log4jApp.class, "-Dlog4j.configuration=" + config.toUri());
			String record = host.record("l4j-1");
			// The category from the appender configuration is recorded in upper case, billing as
			// BILLING; logger_name stays as given.
			for (String field : new String[] { "\"logtype\":\"log4japp\"", "\"level\":\"ERROR\"", "\"logger_name\":\"billing.Invoice\"",
					"\"_zl_category\":\"BILLING\"", "\"class_name\":\"" + Log4jApp.class.getName() + "\"", "\"method\":\"main\"",
					"java.lang.IllegalStateException: boom", "\"service\":\"s9\"" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
			// The ERROR event meets the flush threshold of the buffered file, so both lines must
			// be on disk. Only the first two lines are compared, leaving out any later lines such
			// as the stack trace.
			assertEquals(List.of("INFO invoice queued l4j-0", "ERROR invoice failed l4j-1"), Files.readAllLines(file).subList(0, 2));
		}
	}

	@Test
	void log4j2PluginsFoundByNameSendToTheLogServiceAndToJul() throws Exception {
		// Two log types are registered: log4japp for the log4j2 appender and application for
		// records arriving through JUL.
		try (HostAgent host = new HostAgent(dir, "log4japp", "application")) {
			// The JUL root handler is the project's ApplicationLogHandler, which turns the bridged
			// legacy event into an application record.
			host.loggingProperties("handlers=com.zoho.logs.logclient.logger.ApplicationLogHandler");
			Path config = host.file("log4j2.xml", "<Configuration packages=\"com.zoho.logs.logclient.log4j.appender\"><Appenders>"
					+ "<Log4j2Appender name=\"zl\" logtype=\"log4japp\" category=\"payments\"/><Log4j2JULBridge name=\"jul\"/></Appenders>"
					+ "<Loggers><Logger name=\"legacy\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"jul\"/></Logger>"
					+ "<Root level=\"info\"><AppenderRef ref=\"zl\"/></Root></Loggers></Configuration>");
			host.run(Log4j2App.class, "-Dlog4j.configurationFile=" + config);
			String record = host.record("l4j2-1");
			for (String field : new String[] { "\"logtype\":\"log4japp\"", "\"level\":\"WARN\"", "\"logger_name\":\"payments.Pay\"",
					"\"_zl_category\":\"PAYMENTS\"", "\"class_name\":\"" + Log4j2App.class.getName() + "\"" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
			String bridged = host.record("l4j2-2");
			// The log4j2 ERROR arrives as JUL SEVERE, and the caller class is still the
			// application's class, not the bridge.
			for (String field : new String[] { "\"logtype\":\"application\"", "\"level\":\"SEVERE\"", "\"class_name\":\"" + Log4j2App.class.getName() + "\"" }) {
				assertTrue(bridged.contains(field), field + " missing in " + bridged);
			}
		}
	}

	@Test
	void julRecordsBridgedToLog4jReachTheLogService() throws Exception {
		try (HostAgent host = new HostAgent(dir, "log4japp")) {
			host.loggingProperties();
			Path config = host.file("log4j.properties", String.format(LOG4J_PROPERTIES, dir.resolve("app.log")));
			host.run(BridgedJulApp.class, "-Dlog4j.configuration=" + config.toUri(),
					"-Djava.util.logging.manager=com.zoho.logs.logclient.bridge.JULToLog4jBridgeLogManager");
			String record = host.record("jb-1");
			for (String field : new String[] { "\"logtype\":\"log4japp\"", "\"level\":\"WARN\"", "\"logger_name\":\"bridged.Jul\"",
					"\"message\":\"bridge ok jb-1\"" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
		}
	}

	@Test
	void withLineNumbersOnLog4jAndLog4j2RecordsCarryTheCallersClassAndLine() throws Exception {
		try (HostAgent host = new HostAgent(dir, "log4japp")) {
			// The agent key that turns on caller line numbers for both appenders.
			host.loggingProperties("com.zoho.logs.config.log.lineno.enabled=true");
			Path v1 = host.file("log4j.properties", String.format(LOG4J_PROPERTIES, dir.resolve("app.log")));
			Path v2 = host.file("log4j2.xml", "<Configuration packages=\"com.zoho.logs.logclient.log4j.appender\"><Appenders><Log4j2Appender name=\"zl\" "
					+ "logtype=\"log4japp\"/></Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"zl\"/></Root></Loggers></Configuration>");
			// Both configurations are passed at once: log4j 1.2 reads log4j.configuration and
			// log4j2 reads log4j.configurationFile, so each library loads its own file.
			host.run(LineNumberApp.class, "-Dlog4j.configuration=" + v1.toUri(), "-Dlog4j.configurationFile=" + v2);
			for (String marker : new String[] { "l4j-ln", "l4j2-ln" }) {
				String record = host.record(marker);
				// The line number is taken from the message text itself and must equal the
				// record's line_no, with the caller class also matching.
				Matcher line = Pattern.compile(marker + " (\\d+)").matcher(record);
				assertTrue(line.find() && record.contains("\"line_no\":" + line.group(1))
						&& record.contains("\"class_name\":\"" + LineNumberApp.class.getName() + "\""), record);
			}
		}
	}
}
