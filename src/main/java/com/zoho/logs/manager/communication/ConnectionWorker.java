/*
 * Runs the read loop of one worker thread. The boss thread queues accepted connections and wakes
 * the selector. Between 10 ms selects, this thread initialises each queued connection, announces
 * it to the handler, and registers it for reads. The registration carries an attachment holding
 * the connection and, on TLS ports, its own net buffer. Whether that buffer exists decides between
 * the plain and the TLS read; a negative count or an exception closes the connection. When the
 * port's running status reaches 0, the loop ends, every remaining key is closed and the selector
 * is shut.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.ServerIdentifier;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Reads the connections a boss hands over, on its own thread and selector. A new connection is
 * initialised (TLS handshake on TLS ports) and announced to the handler on this thread, so the
 * handler's per-thread state (queue, counters) belongs to this worker. Data of TLS ports is
 * unwrapped before it reaches the handler.
 */
public class ConnectionWorker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ConnectionWorker.class.getName());

    private final PortOperation portOperation;
    private final Selector selector;
    private final SelectedSelectionKeySet selectedKeys;
    /**
     * Holds at most 1024 pending connections; registerConnection fails instead of blocking when it
     * is full.
     */
    private final BlockingQueue<ConnectionInfo> newConnections = new ArrayBlockingQueue<>(1024);
    /**
     * Allocated only when the port uses a reusable buffer; otherwise null is passed to the plain
     * read.
     */
    private ByteBuffer byteBuffer;

    public ConnectionWorker(PortOperation portOperation) throws java.io.IOException {
        this.portOperation = portOperation;
        this.selector = Selector.open();
        // With the optimized selector, keys are taken from this array-backed set instead of the
        // selector's own set.
        this.selectedKeys = portOperation.getPortOptions().isOptimizedSelector() ? CommunicationUtil.getOptimizedSelectedKeys(selector) : null;
    }

    /**
     * Called from the boss thread. Throws NEW_CONNECTION_QUEUE_FULL when the worker has not yet
     * taken the connections handed to it earlier.
     */
    public void registerConnection(ConnectionInfo connectionInfo) throws Exception {
        if (!newConnections.offer(connectionInfo)) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.NEW_CONNECTION_QUEUE_FULL, "New connection queue is full for " + portOperation.getPortOptions().getDisplayStr());
        }
        // Wakes the select so the new connection is registered without waiting out the 10 ms
        // timeout.
        selector.wakeup();
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "Going to start worker thread:{0} on port {1}", new Object[]{Thread.currentThread().getName(), portOperation.getPortOptions().getPort()});
        PortOptions options = portOperation.getPortOptions();
        if (options.isReusableBuffer()) {
            byteBuffer = ByteBuffer.allocate(options.getAllocator().getInitialAppBufferSize());
        }
        // The status is checked once per pass, so stopping can take one select timeout plus that
        // pass's work.
        while (portOperation.getRunningStatus() != 0) {
            try {
                // The short timeout keeps queued connections and the running status checked even
                // when no data arrives.
                selector.select(10);
                registerNewConnections();
                if (selectedKeys != null) {
                    SelectionKey[] keys = selectedKeys.flip();
                    // The flipped array ends at its first null slot; each slot is cleared after
                    // reading so the key is not seen again later.
                    for (int i = 0; keys[i] != null; i++) {
                        SelectionKey key = keys[i];
                        keys[i] = null;
                        processSelectionKey(key);
                    }
                } else {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // Removed before processing, because the selector never clears its own
                        // selected-key set.
                        it.remove();
                        processSelectionKey(key);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in worker " + Thread.currentThread().getName(), e);
            }
        }
        // Connections still open at shutdown are closed with no cause, so the handler gets close
        // but not exceptionCaught.
        for (SelectionKey key : selector.keys()) {
            closeConnection(key, null);
        }
        try {
            selector.close();
        } catch (java.io.IOException e) {
            LOGGER.log(Level.WARNING, "Exception while closing the selector of " + Thread.currentThread().getName(), e);
        }
        LOGGER.log(Level.INFO, "Stopped worker thread {0}", Thread.currentThread().getName());
    }

    private void registerNewConnections() {
        ConnectionInfo connInfo;
        while ((connInfo = newConnections.poll()) != null) {
            try {
                // init runs on this thread before the handler sees the connection.
                connInfo.init();
                portOperation.getPortOptions().getHandler().newConnection(connInfo);
                SSLEngine engine = connInfo.getSSLEngine();
                ByteBuffer netBuffer = null;
                if (engine != null) {
                    // At least the TLS packet size, so one full TLS record fits in the buffer.
                    int netSize = Math.max(portOperation.getPortOptions().getAllocator().getInitialNetBufferSize(), engine.getSession().getPacketBufferSize());
                    netBuffer = ByteBuffer.allocate(netSize);
                }
                // The attachment holds the ConnectionInfo at [0] and the net buffer or null at
                // [1]; null selects the plain read in processSelectionKey.
                connInfo.getLogChannel().register(selector, SelectionKey.OP_READ, new Object[]{connInfo, netBuffer});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while registering connection " + connInfo.getDisplayStr(), e);
                // A connection that fails here is dropped without the handler's close being
                // called.
                connInfo.removeStats();
                CommunicationUtil.closeLogChannel(connInfo.getLogChannel());
            }
        }
    }

    private void processSelectionKey(SelectionKey key) {
        // Keys that are cancelled or not ready for reading are skipped.
        if (!key.isValid() || !key.isReadable()) {
            return;
        }
        Object[] attachment = (Object[]) key.attachment();
        ConnectionInfo connInfo = (ConnectionInfo) attachment[0];
        try {
            int count = attachment[1] == null
                    ? CommunicationUtil.readFromChannelPlain(connInfo, portOperation, byteBuffer)
                    : readFromChannelSSL(connInfo, (ByteBuffer) attachment[1]);
            // A negative count means end of stream, or close_notify on TLS.
            if (count < 0) {
                closeConnection(key, null);
            }
        } catch (Exception e) {
            closeConnection(key, e);
        }
    }

    private void closeConnection(SelectionKey key, Exception cause) {
        closeConnection(portOperation, key, (ConnectionInfo) ((Object[]) key.attachment())[0], cause);
    }

    /**
     * The handler is told of the failure first, then of the close.
     */
    static void closeConnection(PortOperation portOperation, SelectionKey key, ConnectionInfo connInfo, Exception cause) {
        // Cancelled first so the selector stops reporting the channel while the handler is
        // notified.
        key.cancel();
        ConnectionHandler handler = portOperation.getPortOptions().getHandler();
        if (cause != null) {
            handler.exceptionCaught(connInfo, cause);
        }
        handler.close(connInfo);
        connInfo.removeStats();
        CommunicationUtil.closeLogChannel(connInfo.getLogChannel());
    }

    /**
     * TLS counterpart of CommunicationUtil.readFromChannelPlain: reads network bytes into the
     * connection's net buffer and unwraps every complete record into one plain buffer, laid out as
     * the plain read lays it out (on multi-master servers behind the same reserved prefix). An
     * incomplete record stays in the net buffer for the next read; nothing reaches the handler
     * until a record is complete. Returns -1 at end of stream or on the peer's close_notify.
     */
    private int readFromChannelSSL(ConnectionInfo connInfo, ByteBuffer netBuffer) throws Exception {
        int netCount = connInfo.getLogChannel().read(netBuffer);
        SSLEngine engine = connInfo.getSSLEngine();
        // readPos bytes are left free at the front of appBuffer, which is sized readPos plus the
        // larger of the connection's size and the TLS application buffer size.
        int readPos = ServerIdentifier.isMultiMaster() ? CommunicationUtil.getMultiMasterReadPosition(connInfo) : 0;
        ByteBuffer appBuffer = ByteBuffer.allocate(readPos + Math.max(connInfo.getSize(), engine.getSession().getApplicationBufferSize()));
        appBuffer.position(readPos);
        // At end of stream no unwrapping is done, and whatever is in netBuffer is only compacted.
        boolean closed = netCount < 0;
        netBuffer.flip();
        while (netBuffer.hasRemaining() && !closed) {
            SSLEngineResult result = engine.unwrap(netBuffer, appBuffer);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // On overflow the buffer grows by one application buffer size and keeps the bytes
                // already unwrapped, including the prefix, since the copy starts at 0. For
                // example, 16 KB plus a 16 KB application size becomes 32 KB, and the next pass
                // unwraps again.
                appBuffer = ByteBuffer.allocate(appBuffer.capacity() + engine.getSession().getApplicationBufferSize()).put(appBuffer.flip());
            } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                // A partial record needs more network bytes, so the loop stops until the next
                // read.
                break;
            } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
            }
            Runnable task;
            // Delegated handshake tasks run inline on this worker thread.
            while ((task = engine.getDelegatedTask()) != null) {
                task.run();
            }
        }
        // Compact moves the unread bytes of a partial record to the front, ready for the next
        // channel read.
        netBuffer.compact();
        int bytesCount = appBuffer.position();
        // The handler is called only if something past the prefix was unwrapped; the data size is
        // the end position, prefix included.
        if (bytesCount > readPos) {
            connInfo.setDataSize(bytesCount);
            appBuffer.flip();
            portOperation.getPortOptions().getHandler().read(connInfo, appBuffer);
        }
        // A positive count includes readPos, so it is not the number of plain bytes alone.
        return closed ? -1 : bytesCount;
    }
}
