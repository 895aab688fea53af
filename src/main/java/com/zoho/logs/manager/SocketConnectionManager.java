package com.zoho.logs.manager;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.util.SSLUtil;
import com.zoho.logs.manager.writer.SSLSocketWriter;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;

/**
 * The connections of the socket writers: one selector per connection, watching its channel for
 * writability. Multiplexed writers to one host and port share a connection, which is closed when
 * its last LogManager leaves it.
 */
public class SocketConnectionManager {

	private static final Logger LOGGER = Logger.getLogger(SocketConnectionManager.class.getName());
	private static final Map<Selector, SSLEngine> SELECTOR_VS_SSLENGINE = new ConcurrentHashMap<>();
	private static final Map<String, Selector> SHARED_CONNECTIONS = new ConcurrentHashMap<>();
	private static final Map<Selector, Set<String>> SHARED_CONNECTION_USERS = new ConcurrentHashMap<>();

	public static Selector createNIOSocket(String host, int port) throws Exception {
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.configureBlocking(false);
		Selector selector = Selector.open();
		channel.register(selector, SelectionKey.OP_WRITE);
		LOGGER.log(Level.INFO, "Connected to {0}:{1}", new Object[]{host, port});
		return selector;
	}

	/**
	 * The connection shared by the multiplexed writers to host:port, opened (with its TLS
	 * handshake for an SSL writer) when there is none.
	 */
	public static synchronized Selector getSocketConnection(LogManager logManager, String host, int port) throws Exception {
		String hostPort = host + ":" + port;
		Selector selector = SHARED_CONNECTIONS.get(hostPort);
		if (selector == null || !selector.isOpen()) {
			selector = createNIOSocket(host, port);
			if (logManager.getLogWriterHandler().getLogWriterRegistryList().get(0).getPrimaryWriter() instanceof SSLSocketWriter) {
				try {
					SSLEngine engine = SSLUtil.createClientSSLEngine(host, port);
					SSLUtil.initHandshake(engine, selector, hostPort);
					SELECTOR_VS_SSLENGINE.put(selector, engine);
				} catch (Exception e) {
					IOUtil.closeChannelAndSelector(selector, logManager.getLogHeaderConf().getUniqueKey());
					throw e;
				}
			}
			SHARED_CONNECTIONS.put(hostPort, selector);
			SHARED_CONNECTION_USERS.put(selector, new HashSet<>());
		}
		SHARED_CONNECTION_USERS.get(selector).add(logManager.getLogHeaderConf().getUniqueKey());
		return selector;
	}

	/**
	 * Drops a broken shared connection for every LogManager using it.
	 */
	public static synchronized void remove(Selector selector, LogHeaderConf logHeaderConf, String host, int port) {
		SHARED_CONNECTIONS.remove(host + ":" + port, selector);
		SHARED_CONNECTION_USERS.remove(selector);
		SELECTOR_VS_SSLENGINE.remove(selector);
		IOUtil.closeChannelAndSelector(selector, logHeaderConf.getUniqueKey());
	}

	/**
	 * The LogManager leaves the shared connection, which is closed when nobody is left.
	 */
	public static synchronized void close(Selector selector, LogHeaderConf logHeaderConf, String host, int port) {
		Set<String> users = SHARED_CONNECTION_USERS.get(selector);
		if (users != null) {
			users.remove(logHeaderConf.getUniqueKey());
			if (!users.isEmpty()) {
				return;
			}
		}
		remove(selector, logHeaderConf, host, port);
	}

	public static Map<Selector, SSLEngine> getSelectorVsSSLEngine() {
		return SELECTOR_VS_SSLENGINE;
	}

	public static SSLEngine getSSLEngine(Selector selector) {
		return SELECTOR_VS_SSLENGINE.get(selector);
	}
}
