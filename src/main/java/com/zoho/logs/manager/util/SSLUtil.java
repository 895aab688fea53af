package com.zoho.logs.manager.util;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.KeyStoreUtil;
import com.zoho.logs.manager.communication.LogChannel;
import com.zoho.logs.manager.communication.LogSocketChannel;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the server ports (context from the configured keystore and truststore, server engines and
 * their handshake) and for the socket writers (client engine, handshake and sending of wrapped
 * data over the one channel of the writer's selector).
 */
public class SSLUtil {

    private static final Logger LOGGER = Logger.getLogger(SSLUtil.class.getName());
    private static final long HANDSHAKE_TIMEOUT_MILLIS = 10000;
    private static final int RECORD_HEADER_LENGTH = 5;

    /**
     * Without a truststore path the JDK's default trust applies.
     */
    public static SSLContext getSSLContext(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStoreUtil.getKeystore(keyStorePath, keyStorePassword), keyStorePassword.toCharArray());
        TrustManagerFactory tmf = null;
        if (trustStorePath != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(KeyStoreUtil.getKeystore(trustStorePath, trustStorePassword));
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return sslContext;
    }

    public static SSLEngine createServerSSLEngine(SSLContext sslContext) {
        SSLEngine engine = sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }

    public static SSLEngine createClientSSLEngine(String host, int port) throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine(host, port);
        engine.setUseClientMode(true);
        return engine;
    }

    /**
     * Completes the handshake of a begun server engine on the channel; false when the peer closes
     * or the handshake does not finish within 10 seconds.
     */
    public static boolean doServerHandshake(LogChannel channel, SSLEngine engine, String displayStr) throws Exception {
        boolean done = handshake(channel, engine);
        LOGGER.log(done ? Level.FINE : Level.WARNING, "Server handshake for {0} completed: {1}", new Object[]{displayStr, done});
        return done;
    }

    /**
     * Client handshake on the socket channel registered with the writer's selector.
     */
    public static void initHandshake(SSLEngine engine, Selector selector, String uniqueKey) throws Exception {
        engine.beginHandshake();
        if (!handshake(new LogSocketChannel(selector.keys().iterator().next().channel()), engine)) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SSL_HANDSHAKE_FAILURE, "SSL Handshake failure for " + uniqueKey);
        }
    }

    /**
     * Sends what one wrap produced over the selector's channel; any status other than OK aborts
     * with SSL_HANDSHAKE_FAILURE, as CommunicationUtil.sendAck does.
     */
    public static void afterWrap(SSLEngineResult result, Selector selector, ByteBuffer encryptedBuffer, String uniqueKey) throws Exception {
        if (result.getStatus() != SSLEngineResult.Status.OK) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SSL_HANDSHAKE_FAILURE, "Unable to form encrypted message for " + uniqueKey + ": " + result.getStatus());
        }
        encryptedBuffer.flip();
        new LogSocketChannel(selector.keys().iterator().next().channel()).write(encryptedBuffer);
    }

    /**
     * Reads the peer's records one at a time, so that no byte after the last handshake record is
     * taken from the channel: application data sent right behind the handshake stays for the
     * connection's reader.
     */
    private static boolean handshake(LogChannel channel, SSLEngine engine) throws Exception {
        long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MILLIS;
        ByteBuffer appBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        ByteBuffer netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        ByteBuffer netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        HandshakeStatus status = engine.getHandshakeStatus();
        while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
            SSLEngineResult result;
            switch (status) {
                case NEED_TASK:
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    status = engine.getHandshakeStatus();
                    continue;
                case NEED_WRAP:
                    netOut.clear();
                    result = engine.wrap(ByteBuffer.allocate(0), netOut);
                    netOut.flip();
                    channel.write(netOut);
                    break;
                default:
                    if (status == HandshakeStatus.NEED_UNWRAP) {
                        netIn.clear();
                        if (!readFully(channel, netIn, RECORD_HEADER_LENGTH, deadline)
                                || !readFully(channel, netIn, netIn.getShort(3) & 0xFFFF, deadline)) {
                            return false;
                        }
                        netIn.flip();
                    }
                    appBuffer.clear();
                    result = engine.unwrap(netIn, appBuffer);
            }
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                return false;
            }
            status = result.getHandshakeStatus();
        }
        return true;
    }

    private static boolean readFully(LogChannel channel, ByteBuffer buffer, int length, long deadline) throws Exception {
        if (length > buffer.remaining()) {
            return false;
        }
        int end = buffer.position() + length;
        ByteBuffer view = buffer.duplicate().limit(end);
        while (view.hasRemaining()) {
            int count = channel.read(view);
            if (count < 0 || System.currentTimeMillis() > deadline) {
                return false;
            }
            if (count == 0) {
                Thread.sleep(1);
            }
        }
        buffer.position(end);
        return true;
    }
}
