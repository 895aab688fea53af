/*
 * Runs one selector thread for a port operation, either listening on the port or watching a single
 * existing connection (a tail read). init opens the selector and, for a listener, binds a
 * non-blocking UDP datagram channel or a TCP server socket channel. run then polls every 10 ms and
 * sends each selected key to processSelectionKey. Accepted TCP sockets go round-robin to the
 * port's ConnectionWorkers, while UDP datagrams and tail-read data are read on this thread through
 * CommunicationUtil.readFromChannelPlain. The loop ends on the port's running status 0 or on
 * isLocalStopNeeded.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.util.MMThreadLocal;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionBoss implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ConnectionBoss.class.getName());
    private PortOperation portOperation;

    /**
     * Index of the worker that the next accepted connection goes to.
     */
    private int connWorkerIndex = 0;

    private Selector ssSelector;
    /**
     * Non-null only when the optimized key set was installed; run then uses it in place of
     * selector.selectedKeys().
     */
    private SelectedSelectionKeySet ssSelectedKeys;

    private LogChannel logChannel;
    private ConnectionInfo connectionInfo;
    /**
     * Set by the ConnectionInfo constructor: this boss then reads that one connection and stops
     * when it ends.
     */
    private boolean isTailRead = false;
    /**
     * Stops only this boss's loop and leaves the port's running status alone; set on a UDP bind
     * failure and when a tail-read connection ends.
     */
    private boolean isLocalStopNeeded = false;
    /**
     * One receive buffer shared by every datagram this boss reads, allocated on the first UDP
     * read.
     */
    private ByteBuffer byteBuffer = null;

    public ConnectionBoss(PortOperation portOperation) {
        this.portOperation = portOperation;
        init();
    }

    /**
     * The connection's own channel is registered for reading with this ConnectionInfo attached, so
     * processSelectionKey reads through it rather than making a new one.
     */
    public ConnectionBoss(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        isTailRead = true;
        portOperation = connectionInfo.getPortOperationObj();
        init();
    }

    /**
     * Returns workers in turn and wraps at the port's worker count: with 3 workers, successive
     * calls use indexes 0, 1, 2, 0.
     */
    public ConnectionWorker getConnectionWorker() {
        ConnectionWorker connWorker = portOperation.getConnectionWorker(connWorkerIndex);
        connWorkerIndex++;
        connWorkerIndex = connWorkerIndex >= portOperation.getPortOptions().getNumOfWorkerThreads() ? 0 : connWorkerIndex;
        return connWorker;
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "Going to start boss thread:{0} on port {1}", new Object[]{Thread.currentThread().getName(), this.portOperation.getPortOptions().getPort()});
        // Exits only when the port's running status is 0, init hit a UDP bind failure or the
        // connection of a tail read ended.
        // Exceptions inside an iteration are logged and the loop goes on.
        while (true) {
            try {
                if (portOperation.getRunningStatus() == 0 || isLocalStopNeeded) {
                    LOGGER.log(Level.INFO, "PortOperation.RunningStatus is made to stopped, so stopping the SocketAcceptListener Thread {0}", this.portOperation.getPortOptions().getDisplayStr());
                    if (ssSelector != null) {
                        ssSelector.close();
                    }
                    break;
                }
                // The 10 ms timeout bounds how long a stop request waits before the check above
                // sees it.
                int count = ssSelector.select(10);
                if (!this.portOperation.isUDPConnectionProcessor()) {
                    LOGGER.log(Level.FINE, " No of connections received {0}", count);
                }
                if (count == 0) {
                    continue;
                }
                if (ssSelectedKeys != null) {
                    // processOptimizedSelector reads the flipped array up to its first null entry.
                    this.processOptimizedSelector(ssSelectedKeys.flip());
                } else {
                    this.processPlainSelector(ssSelector.selectedKeys());
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while doing " + this.portOperation.getOperationType() + " portOperation" + this.portOperation.getPortOptions().getDisplayStr(), e);
            }
        }
    }

    /**
     * Failures are sorted by kind: a BindException on a UDP port stops only this boss, one on a
     * TCP port ends the process, and anything else, including a failure with no processor as in a
     * tail read, sets the port's running status to 0 so run exits on its first check.
     */
    private void init() {
        ServerSocketChannel serverSocketChannel;
        LogConnectionProcessor processor = null;
        try {
            ssSelector = Selector.open();

            if (portOperation.getPortOptions().isOptimizedSelector()) {
                ssSelectedKeys = CommunicationUtil.getOptimizedSelectedKeys(ssSelector);
            }
            if (isTailRead) {
                this.logChannel = connectionInfo.getLogChannel();
                logChannel.register(ssSelector, SelectionKey.OP_READ, connectionInfo);
            } else {
                InetSocketAddress socketAddress = new InetSocketAddress(portOperation.getPortOptions().getPort());

                processor = this.portOperation.getPortOptions().getHandler().getProcessor();
                // data type 2 is UDP
                if (processor != null && processor.getDataType() == 2) {
                    DatagramChannel dgChannel = DatagramChannel.open();
                    dgChannel.configureBlocking(false);
                    // SO_REUSEPORT is set before the bind below, since the option only affects a
                    // bind made after it.
                    dgChannel.setOption(StandardSocketOptions.SO_RCVBUF, 33554432);
                    CommunicationUtil.setReusePort(dgChannel);
                    logChannel = new LogDatagramChannel(dgChannel);
                    // Registered with no attachment; the first readable event creates and attaches
                    // the ConnectionInfo.
                    logChannel.register(ssSelector, SelectionKey.OP_READ);
                } else {
                    serverSocketChannel = ServerSocketChannel.open();
                    logChannel = new LogServerSocketChannel(serverSocketChannel);
                    logChannel.configureBlocking(false);
                    logChannel.register(ssSelector, SelectionKey.OP_ACCEPT);
                }
                // Bind comes after registration, and its failure goes through the same catch as
                // any other step.
                logChannel.bind(socketAddress);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while binding SocketChannel to port " + portOperation.getPortOptions().getDisplayStr(), ex);
            if (logChannel != null) {
                try {
                    logChannel.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Exception while closing logChannel", e);
                }
            }
            if (ex instanceof BindException && processor != null) {
                if (processor.getDataType() == 2) {
                    LOGGER.log(Level.WARNING, "Thread Quit boolean enabled");
                    this.isLocalStopNeeded = true;
                } else {
                    LOGGER.log(Level.WARNING, "Bind exception for TCP Port. Killing the process");
                    System.exit(29);
                }
            } else {
                LOGGER.log(Level.WARNING, "Port operations stopped");
                portOperation.setRunningStatus(0);
            }
        }
    }

    /**
     * Walks the array until the first null and nulls each slot as it is taken, so no key stays in
     * the array after it is handled.
     */
    private void processOptimizedSelector(java.nio.channels.SelectionKey[] SelectionKeys) throws Exception {
        int i = 0;
        while (true) {
            java.nio.channels.SelectionKey selKey = SelectionKeys[i];
            if (selKey == null) {
                return;
            }
            SelectionKeys[i] = null;
            processSelectionKey(selKey);
            i++;
        }

    }

    private void processPlainSelector(Set<java.nio.channels.SelectionKey> selectionKeys) throws Exception {
        Iterator<java.nio.channels.SelectionKey> selectionKeyIt = selectionKeys.iterator();
        while (selectionKeyIt.hasNext()) {
            java.nio.channels.SelectionKey selKey = selectionKeyIt.next();
            // Each key is removed before handling, because the selector leaves handled keys in its
            // selected set and would report them again.
            selectionKeyIt.remove();
            processSelectionKey(selKey);
        }
    }
    
    /**
     * Accept wraps the new socket and registers it with the next worker. A read key with no
     * attachment is a UDP key on first use: a ConnectionInfo is made, attached and reused for
     * later datagrams. On error, a socket accepted in this call is closed.
     */
    private void processSelectionKey(SelectionKey selKey) {
        LogChannel logChannel = null;
        ConnectionInfo connectionInfo = null;
        try {
            if (!selKey.isValid()) {
                return;
            }
            if (selKey.isAcceptable()) {
                ServerSocketChannel serverSocketChannel = (ServerSocketChannel) selKey.channel();
                if (serverSocketChannel == null) {
                    return;
                }
                logChannel = new LogSocketChannel(serverSocketChannel.accept());
                connectionInfo = new ConnectionInfo(logChannel, portOperation);

                LOGGER.log(Level.INFO, "New Connection from {0}", connectionInfo.getDisplayStr());

                getConnectionWorker().registerConnection(connectionInfo);
            } else if (selKey.isReadable()) {
                connectionInfo = (ConnectionInfo) selKey.attachment();
                if (connectionInfo == null) {
                    connectionInfo= new ConnectionInfo(new LogDatagramChannel((DatagramChannel) selKey.channel()), portOperation);
                    selKey.attach(connectionInfo);
                    if (byteBuffer == null) {
                        MMThreadLocal.udpProcessTimerStart();
                        // Sized as the new connection's initial size (getSize returns initialSize
                        // while no data size is set) plus three 4-byte slots and the UID array,
                        // the header readFromChannelPlain writes.
                        int size = connectionInfo.getSize() + 4 + 4 + 4 + LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length;
                        byteBuffer = ByteBuffer.allocate(size);
                        LOGGER.log(Level.FINE, "Buffer Size to be allocated is {0}", size);
                    }
                }
                if (CommunicationUtil.readFromChannelPlain(connectionInfo, portOperation, byteBuffer) < 0) {
                    // End of stream: the connection is closed as ConnectionWorker closes it, and a
                    // boss that read only this connection ends.
                    ConnectionWorker.closeConnection(portOperation, selKey, connectionInfo, null);
                    isLocalStopNeeded = isTailRead;
                }
            }else{
                LOGGER.log(Level.INFO, "Notification not handled properly {0}", selKey.readyOps());
            }
        } catch (Exception e) {
            // Logging is gated by LoggerUtil.isLogNeededNow with the thread name and a ten-minute
            // interval; the cleanup below runs either way.
            if (LoggerUtil.isLogNeededNow(Thread.currentThread().getName(), LOGGER, Level.SEVERE,10 * 60 * 1000L)) {
                String connectionInfoString = Objects.isNull(connectionInfo) ? "" : "  Connection Info: " + connectionInfo.getDisplayStr();
                boolean selKeyChannelState = selKey.channel().isOpen();
                LOGGER.log(Level.SEVERE, "Exception while processing SelectionKeys Channel State open:" + selKeyChannelState + " SelKey readyOps: " + selKey.readyOps() + " PortOps: " + this.portOperation.getPortOptions().getDisplayStr() + connectionInfoString, e);
            }
            if (connectionInfo != null) {
                connectionInfo.removeStats();
            }
            CommunicationUtil.closeLogChannel(logChannel);
        }
    }


    /**
     * Closes the listening or tail-read channel; the run loop goes on until the running status or
     * isLocalStopNeeded stops it.
     */
    public void stopListening() throws IOException {
        logChannel.close();
    }

}
