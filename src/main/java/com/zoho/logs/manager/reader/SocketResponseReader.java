package com.zoho.logs.manager.reader;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogManagerResponse;
import com.zoho.logs.manager.SocketConnectionManager;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Reads the responses of the log server on a socket writer's connection, each a 4-byte length and
 * a JSON body with "status" and "message"; decrypted with the connection's SSL engine, if any.
 */
public class SocketResponseReader {

	private final Selector selector;
	private ByteBuffer netBuffer = ByteBuffer.allocate(64 * 1024);
	private ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);

	public SocketResponseReader(Selector selector) {
		this.selector = selector;
	}

	public Selector getSelector() {
		return selector;
	}

	/**
	 * The next whole response, or null when none has fully arrived.
	 */
	public synchronized LogManagerResponse read() throws Exception {
		if (!selector.isOpen() || selector.keys().isEmpty()) {
			return null;
		}
		SocketChannel channel = (SocketChannel) selector.keys().iterator().next().channel();
		SSLEngine engine = SocketConnectionManager.getSSLEngine(selector);
		if (channel.read(engine == null ? buffer : netBuffer) < 0) {
			return null;
		}
		if (engine != null) {
			netBuffer.flip();
			while (netBuffer.hasRemaining() && engine.unwrap(netBuffer, buffer).getStatus() == SSLEngineResult.Status.OK) {
				// each round takes one TLS record
			}
			netBuffer.compact();
		}
		if (buffer.position() < 4) {
			return null;
		}
		int length = buffer.getInt(0);
		if (length + 4 > buffer.capacity()) {
			buffer.flip();
			buffer = ByteBuffer.allocate(length + 4).put(buffer);
		}
		if (buffer.position() < length + 4) {
			return null;
		}
		buffer.flip();
		byte[] body = new byte[length];
		buffer.position(4);
		buffer.get(body);
		buffer.compact();
		JSONObject response = new JSONObject(body);
		return new LogManagerResponse(response.optInt("status"), response.optString("message"));
	}
}
