/*
 * Starts ListenOnAPort on a loopback port with a recording handler, sends it TCP, TLS or UDP
 * traffic, and checks the events the handler records. Each test takes a free port and starts the
 * port on daemon threads. It writes length-prefixed frames built by frames, often in two parts
 * through send, and then waits on the handler's queue through take. The port's threads fill that
 * queue and the test thread drains it. Each expected event starts with the thread name the port
 * gives its worker, such as "tcp:<port>-1".
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.communication.buffer.allocator.AdaptiveBufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.allocator.FixedBufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.allocator.SSLSessionBasedBufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.registry.BufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;
import com.zoho.logs.manager.util.SSLUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Ports opened by ListenOnAPort on the legacy (not multi-master) read path: bytes read by the
 * port's threads reach the handler, which frames them with MessageLenBufferRegistry.
 */
class ListenOnAPortTest {

    /**
     * Daemon threads, because the ports are never stopped; non-daemon listener threads would keep
     * the JVM alive after the tests end.
     */
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };

    /** Records "<thread>|<record>" for each framed record, and the close and error callbacks. */
    static class RecordingHandler implements ConnectionHandler {
        /**
         * Port threads add to this queue and the test thread polls it, so the blocking queue
         * carries events across threads in the order they were added.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * One registry per connection keeps each connection's unfinished frame apart.
         * newConnection must run before read for a connection, or get returns null.
         */
        final Map<ConnectionInfo, BufferRegistry> registries = new ConcurrentHashMap<>();
        final LogConnectionProcessor processor;

        RecordingHandler(int dataType) {
            // The proxy answers only getDataType. Every other method returns null, which for a
            // primitive return type would throw NullPointerException, so only getDataType may be
            // called on it.
            processor = (LogConnectionProcessor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LogConnectionProcessor.class},
                    (p, m, a) -> m.getName().equals("getDataType") ? dataType : null);
        }

        public void newConnection(ConnectionInfo connectionInfo) {
            registries.put(connectionInfo, new MessageLenBufferRegistry());
        }

        public void read(ConnectionInfo connectionInfo, ByteBuffer buffer) throws Exception {
            String thread = Thread.currentThread().getName();
            // Data type 2 is what the UDP test passes. There the buffer starts with a
            // MESSAGE_META_LENGTH-byte prefix whose last 4 bytes hold the port, and the datagram
            // text runs from the end of the prefix up to the limit.
            if (processor.getDataType() == 2) {
                int port = buffer.getInt(LogConnectionHandler.MESSAGE_META_LENGTH - 4);
                String payload = new String(buffer.array(), LogConnectionHandler.MESSAGE_META_LENGTH, buffer.limit() - LogConnectionHandler.MESSAGE_META_LENGTH, StandardCharsets.UTF_8);
                events.add(thread + "|" + port + "|" + payload);
                return;
            }
            // A read can end inside a frame; the registry keeps the rest and returns that record
            // on a later read. This is how the split record in the TCP test comes out whole.
            for (MessageBytesWrapper message : registries.get(connectionInfo).getLogMessages(buffer)) {
                events.add(thread + "|" + new String(message.getMessage(), StandardCharsets.UTF_8));
            }
        }

        public void close(ConnectionInfo connectionInfo) {
            events.add("closed");
        }

        public void exceptionCaught(ConnectionInfo connectionInfo, Throwable cause) {
            events.add("error " + cause.getClass().getSimpleName());
        }

        public LogConnectionProcessor getProcessor() {
            return processor;
        }

        /**
         * Each poll waits up to 10 seconds. On timeout it adds null, so a missing event fails the
         * assertion with a visible null instead of hanging.
         */
        List<String> take(int count) throws InterruptedException {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String event = events.poll(10, TimeUnit.SECONDS);
                list.add(event);
            }
            return list;
        }
    }

    @BeforeAll
    static void legacyMode() {
        // Clearing the running place selects the legacy read path. Running it before this class's
        // tests overrides any MULTIMASTER setting left by an earlier class in the same JVM.
        ServerIdentifier.setRunningPlace(null);
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket. The port is free when
     * returned but is not held until ListenOnAPort binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each message becomes a 4-byte big-endian length followed by its UTF-8 bytes, so "first"
     * gives 00 00 00 05 and then 5 bytes. Input over 1024 bytes in total throws
     * BufferOverflowException, and copyOf trims to the bytes actually written.
     */
    static byte[] frames(String... messages) {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        for (String message : messages) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            buffer.putInt(bytes.length).put(bytes);
        }
        return java.util.Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * The two writes are flushed 100 ms apart so the server most likely gets them as separate
     * reads. splitAt must lie in 0..data.length.
     */
    static void send(Socket socket, byte[] data, int splitAt) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(data, 0, splitAt);
        out.flush();
        Thread.sleep(100);
        out.write(data, splitAt, data.length - splitAt);
        out.flush();
    }

    @Test
    void tcpRecordsInOneWriteAndSplitAcrossWrites() throws Exception {
        int port = freePort();
        RecordingHandler handler = new RecordingHandler(1);
        // The frames are 4+5, 4+6 and 4+33 bytes, 56 in all. Splitting at 46 sends the length and
        // the first 23 characters of the third message first, and its last 10 characters in the
        // second write.
        new ListenOnAPort(new PortOptions(port, 2, handler, new AdaptiveBufferSizeAllocator(2048, 1536 * 1024, 4096), true, true)).start(DAEMON);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            byte[] data = frames("first", "second", "a message split across two writes");
            send(socket, data, data.length - 10);
            String thread = "tcp:" + port + "-1|";
            assertEquals(List.of(thread + "first", thread + "second", thread + "a message split across two writes"), handler.take(3));
        }
        // Leaving the try block closes the client socket, and the server then reports the close.
        assertEquals(List.of("closed"), handler.take(1));
    }

    /** A context over a self-signed key made by keytool, trusting that key, for the server and the client. */
    static SSLContext sslContext(Path dir) throws Exception {
        // Runs keytool from the running JDK to make a one-day PKCS12 key. The same file serves as
        // keystore and truststore, so the client trusts the server's self-signed key, and
        // inheritIO shows keytool's output.
        String keystore = dir.resolve("server.p12").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return SSLUtil.getSSLContext(keystore, "changeit", keystore, "changeit");
    }

    @Test
    void tlsRecordsAreUnwrappedBeforeTheHandler(@TempDir Path dir) throws Exception {
        SSLContext sslContext = sslContext(dir);
        int port = freePort();
        RecordingHandler handler = new RecordingHandler(1);
        // Split at 7, inside the first frame (4-byte length + "sec"). Each write becomes its own
        // TLS record, yet the handler must see only plaintext frames.
        new ListenOnAPort(new PortOptions(port, 1, handler, new SSLSessionBasedBufferSizeAllocator(sslContext), true, sslContext, true)).start(DAEMON);
        try (Socket socket = sslContext.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
            byte[] data = frames("secure one", "secure two");
            send(socket, data, 7);
            String thread = "tls:" + port + "-1|";
            assertEquals(List.of(thread + "secure one", thread + "secure two"), handler.take(2));
        }
    }

    @Test
    void udpDatagramsGetTheMetaPrefix() throws Exception {
        int port = freePort();
        RecordingHandler handler = new RecordingHandler(2);
        // 65536 bytes is at least the size of any UDP datagram, so no datagram is cut. The sender
        // closes right after sending, and since UDP has no connection, no close event is awaited.
        new ListenOnAPort(new PortOptions(port, 1, 0, handler, new FixedBufferSizeAllocator(65536), true, true)).start(DAEMON);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            for (String message : new String[]{"<13>first datagram", "<13>second datagram"}) {
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            }
        }
        // Thread name, then the port read from the meta prefix, then the datagram text unchanged.
        String prefix = "udp:" + port + "-1|" + port + "|";
        assertEquals(List.of(prefix + "<13>first datagram", prefix + "<13>second datagram"), handler.take(2));
    }

    @Test
    void handlerFailureClosesTheConnection() throws Exception {
        int port = freePort();
        RecordingHandler handler = new RecordingHandler(1);
        new ListenOnAPort(new PortOptions(port, 1, handler, new AdaptiveBufferSizeAllocator(2048, 1536 * 1024, 4096), true, true)).start(DAEMON);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Four 0xFF bytes make a length of -1. The registry's attempt to make an array of that
            // size fails with NegativeArraySizeException, which reaches exceptionCaught, and the
            // connection is then closed.
            socket.getOutputStream().write(new byte[]{-1, -1, -1, -1, 'x'});
            assertEquals(List.of("error NegativeArraySizeException", "closed"), handler.take(2));
            // The timeout bounds the wait to 10 seconds; a read of -1 shows the server closed its
            // side.
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            assertEquals(-1, in.read());
        }
    }
}
