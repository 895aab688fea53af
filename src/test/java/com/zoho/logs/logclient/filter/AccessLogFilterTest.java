/*
 * Runs embedded Tomcat applications in a host JVM started by HostAgent. WebApp deploys the
 * project's webapp directory with AccessLogValve added, then requests a health path and an order
 * path, each with an X-Tenant header. The test checks the order record's status, byte count, paths
 * and headers, and that no health record arrived. MisconfiguredWebApp registers AccessLogFilter
 * with an exclude init parameter and expects its context to end up unavailable. If that assertion
 * fails, the host exits non-zero.
 */
package com.zoho.logs.logclient.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.logclient.HostAgent;
import com.zoho.logs.valve.AccessLogValve;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A web application on an embedded Tomcat 9 with the project's web.xml (AccessLogFilter and the
 * stand-in security filter) in front of its servlet and AccessLogValve in its pipeline.
 */
class AccessLogFilterTest {

	@TempDir
	Path dir;

	public static class Orders extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The health path answers 200 and every other path 201, so status 201 marks the order
			// request; the body "ok" is the 2 bytes expected as bytes_out.
			resp.setStatus(req.getRequestURI().endsWith("/_app/health") ? 200 : 201);
			resp.setHeader("X-Order", "o1");
			resp.getWriter().write("ok");
		}
	}

	public static class WebApp {
		public static void main(String[] args) throws Exception {
			Tomcat tomcat = tomcat();
			// The default web.xml is not merged, so only the project's own descriptor configures
			// this application.
			tomcat.setAddDefaultWebXmlToWebapp(false);
			// The relative path is resolved against the working directory the host JVM inherits
			// from the test run.
			Context shop = orders(tomcat.addWebapp("/shop", Path.of("../src/main/webapp").toAbsolutePath().toString()));
			// The valve joins this context's pipeline, which Tomcat runs before the application's
			// filter chain.
			shop.getPipeline().addValve(new AccessLogValve());
			tomcat.start();
			int port = tomcat.getConnector().getLocalPort();
			get("http://127.0.0.1:" + port + "/shop/_app/health");
			get("http://127.0.0.1:" + port + "/shop/orders/acc-1");
			HostAgent.awaitReceived("acc-1");
			tomcat.stop();
		}
	}

	public static class MisconfiguredWebApp {
		public static void main(String[] args) throws Exception {
			Tomcat tomcat = tomcat();
			Context shop = orders(tomcat.addContext("/shop", null));
			addFilter(shop, "access", AccessLogFilter.class.getName()).addInitParameter("exclude", "/orders");
			try {
				tomcat.start();
			} catch (LifecycleException e) {
				// the context's failure fails its host
			}
			// Tomcat may throw from start or carry on; either way the context itself must not be
			// available.
			assertFalse(shop.getState().isAvailable());
			tomcat.stop();
		}
	}

	private static Tomcat tomcat() {
		Tomcat tomcat = new Tomcat();
		// The base directory sits beside the service data folder that HostAgent passes as
		// host.data, so Tomcat's work files stay inside the test's temporary directory.
		tomcat.setBaseDir(Path.of(System.getProperty("host.data")).resolveSibling("tomcat").toString());
		// Port 0 on the loopback address; after start, the chosen port is read back from the
		// connector.
		tomcat.getConnector().setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		return tomcat;
	}

	private static Context orders(Context shop) {
		Tomcat.addServlet(shop, "orders", new Orders());
		shop.addServletMappingDecoded("/*", "orders");
		return shop;
	}

	private static FilterDef addFilter(Context context, String name, String className) {
		FilterDef def = new FilterDef();
		def.setFilterName(name);
		def.setFilterClass(className);
		context.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName(name);
		map.addURLPattern("/*");
		context.addFilterMap(map);
		return def;
	}

	private static void get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Every request carries this header, which the order record must list as X-Tenant with
		// value t1.
		connection.setRequestProperty("X-Tenant", "t1");
		// HttpURLConnection.getInputStream throws for error statuses, so a failed request aborts
		// the host with a non-zero exit.
		connection.getInputStream().readAllBytes();
		connection.disconnect();
	}

	@Test
	void requestIsLoggedWithWhatTheValveMeasuredAndHealthChecksAreSkipped() throws Exception {
		try (HostAgent host = new HostAgent(dir, "access")) {
			// The valve is switched on through the agent's own properties, placed before the
			// agent's keys.
			host.loggingProperties("com.zoho.logs.config.access.valve.enable=true");
			host.run(WebApp.class);
			String record = host.record("acc-1");
			for (String field : new String[] { "\"logtype\":\"access\"", "\"status\":201", "\"bytes_out\":2", "\"time_taken\":", "\"req_id\":\"0",
					"\"method\":\"GET\"", "\"request_uri\":\"/shop/orders/acc-1\"", "\"path\":\"/orders/acc-1\"", "\"X-Tenant\":\"t1\"",
					"{\"name\":\"X-Order\",\"value\":\"o1\"}" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
			// record returns null when no received file contains the text, which shows that the
			// health request was not logged.
			assertNull(host.record("/_app/health"));
		}
	}

	@Test
	void excludeInitParameterStopsTheWebApplication() throws Exception {
		try (HostAgent host = new HostAgent(dir, "access")) {
			host.loggingProperties();
			// Passes only if the host exits with 0, which requires the context to have stayed
			// unavailable.
			host.run(MisconfiguredWebApp.class);
		}
	}
}
