/*
 * Starts a port in multi-master mode with a real LogConnectionHandler, sends syslog over TCP or
 * TLS, and reads the queued records back from queue "1". startPort resets the static setup on
 * every call: running place, queue folder, access wrapper and data type. The queue and its folder
 * outlive each test, so every test drains exactly the records it sent.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.common.util.safewrapper.IOUtilSecureWrapper;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.communication.buffer.allocator.AdaptiveBufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.allocator.SSLSessionBasedBufferSizeAllocator;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.multimaster.util.MMFileAccessVerifyRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The multi-master TCP job: octet-counted syslog frames read by a port's worker are written by
 * LogConnectionHandler's processor into the queue named after the worker thread.
 */
class MultimasterTCPIngestTest {

    /** Not a @TempDir: QueueManager keeps queue "1" open in its folder for the rest of the JVM. */
    private static final Path queueDir = createQueueDir();

    /**
     * A static field initializer cannot throw a checked exception, so the IOException is rethrown
     * unchecked.
     */
    private static Path createQueueDir() {
        try {
            return Files.createTempDirectory("tcpqueue");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private int startPort(SSLContext sslContext) throws Exception {
        ServerIdentifier.setRunningPlace(ServerIdentifier.RunningPlace.MULTIMASTER);
        // The access key is registered for the queue folder set at registration time. Setting the
        // system temp folder first covers queueDir, which createTempDirectory puts under that
        // folder.
        QueueManager.setQueueDir(System.getProperty("java.io.tmpdir"));
        MMFileAccessVerifyRegistrar.register();
        QueueManager.setQueueDir(queueDir.toString());
        QueueManager.setQueueDirIOWrapper(new IOUtilSecureWrapper(MMFileAccessVerifyRegistrar.MMFileAccessVerifyKey.MMAP_QUEUE_DIR));
        // A proxy processor that answers only getDataType, with DATA_TYPE_TCP; any other call
        // returns null.
        LogConnectionProcessor processor = (LogConnectionProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LogConnectionProcessor.class}, (p, m, a) -> m.getName().equals("getDataType") ? LogConnectionHandler.DATA_TYPE_TCP : null);
        int port = ListenOnAPortTest.freePort();
        // Plain or TLS options, chosen by whether a context is given; threads are daemons so the
        // port never blocks JVM exit.
        new ListenOnAPort(sslContext == null
                ? new PortOptions(port, 1, new LogConnectionHandler(processor), new AdaptiveBufferSizeAllocator(2048, 1536 * 1024, 4096), true, true)
                : new PortOptions(port, 1, new LogConnectionHandler(processor), new SSLSessionBasedBufferSizeAllocator(sslContext), true, sslContext, true))
                .start(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
        return port;
    }

    /** Messages of key "1" in the queue of worker 1, waiting up to 10 seconds for count of them. */
    private static List<String> drain(int count) throws Exception {
        // A poll that yields a record uses up one of the 1000 tries, like an empty one. If time
        // runs out, fewer than count records come back, so callers check the size.
        AbstractMMapQueue queue = QueueManager.getMMapQueue("1");
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 1000 && messages.size() < count; i++) {
            byte[] record = queue.poll("1");
            if (record == null) {
                Thread.sleep(10);
            } else {
                messages.add(new String(record, StandardCharsets.UTF_8));
            }
        }
        return messages;
    }

    @Test
    void octetCountedFramesReachTheWorkersQueue() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), startPort(null))) {
            sendAndCheck(socket);
        }
    }

    @Test
    void octetCountedFramesOverTLS(@TempDir Path keyDir) throws Exception {
        SSLContext sslContext = ListenOnAPortTest.sslContext(keyDir);
        try (Socket socket = sslContext.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), startPort(sslContext))) {
            sendAndCheck(socket);
        }
    }

    private static void sendAndCheck(Socket socket) throws Exception {
        // Octet counting: each message is its decimal byte length, a space, then the message, e.g.
        // 9 for "<13>first" and 23 for "<13>" plus the 19 bytes of "split across writes".
        // Splitting at length-8 cuts the third message's text.
        byte[] data = "9 <13>first10 <13>second23 <13>split across writes".getBytes(StandardCharsets.UTF_8);
        ListenOnAPortTest.send(socket, data, data.length - 8);
        List<String> messages = drain(3);
        assertEquals(3, messages.size());
        // The queued record can hold bytes before the syslog text, so only its end is compared.
        assertTrue(messages.get(0).endsWith("<13>first"), messages.get(0));
        assertTrue(messages.get(1).endsWith("<13>second"), messages.get(1));
        assertTrue(messages.get(2).endsWith("<13>split across writes"), messages.get(2));
    }

    @Test
    void overlongDelimitedLineIsDroppedWhole() throws Exception {
        int port = startPort(null);
        // Listing this port under delimiter_based_framing_ports makes it split on newlines instead
        // of length prefixes; the conf is loaded before the client connects.
        CommonMMOrServerConf.confObj.loadConf(new JSONObject("{\"commonConf\":{\"brokerList\":[\"127.0.0.1\"],\"delimiter_based_framing_ports\":[" + port + "]}}"));
        // 262200 bytes is more than 262144 (256 KiB), the length that BufferRegistryTest's
        // delimiter test drops.
        byte[] overlong = new byte[262200];
        java.util.Arrays.fill(overlong, (byte) 'x');
        byte[] data = ("<13>one\n" + new String(overlong, StandardCharsets.UTF_8) + "\n<13>two\n").getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            ListenOnAPortTest.send(socket, data, data.length - 20);
            List<String> messages = drain(2);
            assertEquals(2, messages.size());
            assertTrue(messages.get(0).endsWith("<13>one"), messages.get(0));
            // Swapping the text in the first record must give the second, so whatever comes before
            // the text is the same in both and nothing of the overlong line reached the queue.
            assertEquals(messages.get(0).replace("<13>one", "<13>two"), messages.get(1));
        }
    }

    @Test
    void malformedLengthPrefixClosesTheConnection() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), startPort(null))) {
            // "1x" is not a decimal length, so the port closes the connection, and read returns -1
            // within the 10-second timeout.
            socket.getOutputStream().write("1x <13>bad".getBytes(StandardCharsets.UTF_8));
            socket.setSoTimeout(10000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
