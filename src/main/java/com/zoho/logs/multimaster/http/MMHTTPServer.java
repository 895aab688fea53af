/*
 * Serves status over HTTP by mapping each exact request path to a lambda in READ_OUTS. handle
 * looks the path up, decodes the query string into a flat map with parse, calls the lambda and
 * sends its result as UTF-8 text with status 200. Unknown paths get 404, and any exception thrown
 * while parsing parameters or reading gets 500 with the exception's text.
 */
package com.zoho.logs.multimaster.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.logs.logclient.v2.metrics.MessageMetrics;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.executor.LogManagerExecutorUtil;
import com.zoho.logs.manager.kafka.MetricsUiUtil;
import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.logs.manager.queue.mmap.MMapQueueUtil;
import com.zoho.logs.multimaster.MMLogConf;
import com.zoho.logs.multimaster.util.MultiMasterUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's HTTP port: one GET path for each of its read-outs, the query parameters passed on as named
 * below; the answer is the read-out's JSON (or text), 500 with the exception when it fails.
 */
public class MMHTTPServer {

	private static final Logger LOGGER = Logger.getLogger(MMHTTPServer.class.getName());

	private interface ReadOut {
		Object get(Map<String, String> params) throws Exception;
	}

	private static final Map<String, ReadOut> READ_OUTS = new HashMap<>();

	static {
		// Numeric parameters are parsed directly, so a malformed value such as threshold=abc
		// throws and is answered with 500.
		READ_OUTS.put("/queuestats", p -> QueueManager.getstats(Long.parseLong(p.getOrDefault("threshold", "0"))));
		READ_OUTS.put("/logmanagerstats", p -> LogManagerExecutorUtil.getLogManagerStats());
		READ_OUTS.put("/logserverstats", p -> LogManagerExecutorUtil.getLogServerStats());
		// level defaults to COMMON and limit to 10; appid and serviceid stay null when absent.
		READ_OUTS.put("/metrics", p -> MetricsUiUtil.getOrgOrServiceOrLogTypeMetrics(MetricsUiUtil.CombinationsOFLevelUI.valueOf(p.getOrDefault("level", "COMMON")),
				p.get("sortunit"), p.get("sorttime"), Integer.parseInt(p.getOrDefault("limit", "10")), toLong(p.get("appid")), toLong(p.get("serviceid"))));
		READ_OUTS.put("/sourcetypemetrics", p -> MetricsUiUtil.getSourceTypeMetrics(p.get("protocol")));
		// type has no default, so a request without it fails in valueOf and gets 500.
		READ_OUTS.put("/kafkametrics", p -> MetricsUiUtil.getKafkaMetrics(Long.parseLong(p.getOrDefault("dcid", "0")),
				MessageMetrics.Type.valueOf(p.get("type")), p.get("topic")));
		READ_OUTS.put("/producerdelaymetrics", p -> MetricsUiUtil.getKafkaProducerDelayMetrics());
		READ_OUTS.put("/teststats", p -> LogConnectionHandler.getStats());
		READ_OUTS.put("/clearteststats", p -> {
			LogConnectionHandler.clearStats();
			return "{\"result\":\"success\"}";
		});
		READ_OUTS.put("/myconfigurations", p -> {
			// With no servicename, the split yields one empty string, which is then passed to
			// MMLogConf.getOrgID.
			String[] services = p.getOrDefault("servicename", "").split(",");
			return ServiceConfigurations.getMyConfigurations(services, p.get("orgid"), MMLogConf.getOrgID(services[0]),
					MMLogConf.getLogConsoleURLWithProtocol(), Integer.parseInt(p.getOrDefault("agentversion", "0")));
		});
		READ_OUTS.put("/logserverdetails", p -> MMLogConf.getLogServerDetails(p.get("servicename")));
		READ_OUTS.put("/multimasterdetails", p -> MultiMasterUtil.getMultiMasterDetails());
		READ_OUTS.put("/queuemeta", p -> MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(p.get("queue")));
	}

	public static void start(int port) throws IOException {
		// Backlog 0 leaves the system default; with no executor set, requests are handled one at a
		// time on the server's own dispatcher thread.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", MMHTTPServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			// The path must match exactly; /queuestats/ with a trailing slash gets 404.
			ReadOut readOut = READ_OUTS.get(exchange.getRequestURI().getPath());
			if (readOut == null) {
				status = 404;
				body = "No such path " + exchange.getRequestURI().getPath();
			} else {
				// A null result is sent as the text null.
				body = String.valueOf(readOut.get(parse(exchange.getRequestURI().getRawQuery())));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while answering " + exchange.getRequestURI(), e);
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is sent up front; an empty body would give length 0, which this API treats as
		// a chunked response.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String query) {
		// Keys are taken raw and values URL-decoded, with + as space. Pairs without '=' or with an
		// empty key are dropped, and a repeated key keeps its last value, so a=1&b&=x&a=2 gives
		// {a=2}.
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Long toLong(String value) {
		return value == null ? null : Long.valueOf(value);
	}
}
