/*
 * Checks that java.util.logging records from an application reach the log service as application
 * logs, through ApplicationLogHandler named in its logging.properties. The test sets up a
 * HostAgent in a temporary directory, gives it the handler line and level INFO, runs App under it,
 * and reads back the record held for each marker. App logs two warnings with one parameter each
 * and then calls HostAgent.awaitReceived with both markers.
 */
package com.zoho.logs.logclient.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.logclient.HostAgent;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application whose logging.properties names ApplicationLogHandler as its JUL handler.
 */
class ApplicationLogHandlerTest {

	@TempDir
	Path dir;

	public static class App {
		public static void main(String[] args) throws Exception {
			Logger.getLogger("shop.orders").log(Level.WARNING, "order {0} failed jul-1", "o-17");
			// The lone apostrophe would make java.text.MessageFormat treat the rest of the pattern
			// as quoted text, so this record checks that the raw pattern and its parameter are
			// still sent and that the record is marked unbalanced_single_quotes.
			Logger.getLogger("shop.orders").log(Level.WARNING, "can't reach {0} jul-2", "db-3");
			HostAgent.awaitReceived("jul-1", "jul-2");
		}
	}

	@Test
	void julRecordReachesTheLogServiceAsApplicationLog() throws Exception {
		try (HostAgent host = new HostAgent(dir, "application")) {
			host.loggingProperties("handlers=com.zoho.logs.logclient.logger.ApplicationLogHandler", ".level=INFO");
			host.run(App.class);
			String record = host.record("jul-1");
			// class_name and method are expected to be those of the caller of Logger.log, here
			// App.main, and message is the pattern before formatting, with the parameter carried
			// separately in message_params.
			for (String field : new String[] { "\"logtype\":\"application\"", "\"level\":\"WARNING\"", "\"logger_name\":\"shop.orders\"",
					"\"class_name\":\"" + App.class.getName() + "\"", "\"method\":\"main\"", "\"message\":\"order {0} failed jul-1\"",
					"\"message_params\":[{", "\"value\":\"o-17\"", "\"orgname\":\"p9\"", "\"service\":\"s9\"" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
			String apostrophe = host.record("jul-2");
			for (String field : new String[] { "\"message\":\"can't reach {0} jul-2\"", "\"value\":\"db-3\"", "unbalanced_single_quotes" }) {
				assertTrue(apostrophe.contains(field), field + " missing in " + apostrophe);
			}
		}
	}
}
