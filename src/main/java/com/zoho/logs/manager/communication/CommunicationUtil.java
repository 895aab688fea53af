/*
 * Static helpers for the log manager's network path: swapping a selector's selected-key sets for a
 * SelectedSelectionKeySet, setting SO_REUSEPORT on a datagram channel through reflection, reading
 * a channel into a buffer for the port's handler, picking a buffer registry from a message's first
 * byte, sending length-prefixed acknowledgements and closing channels quietly.
 * readFromChannelPlain is the core of a read. It sizes or reuses the buffer and reserves a meta
 * prefix for UDP and multi-master TCP. It then records the data size on the ConnectionInfo and
 * passes the flipped buffer on. The reflective helpers log failures and let the caller carry on
 * without them.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.communication.buffer.registry.BufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.DelimiterBufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MultimasterTCPLogProcessor;
import com.zoho.logs.common.util.ServerIdentifier;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class CommunicationUtil {

    private static final Logger LOGGER = Logger.getLogger(CommunicationUtil.class.getName());
    private static final int SO_REUSEPORT = 15;
    private static final int SOL_SOCKET = 1;

    /**
     * Points the selector's internal selectedKeys and publicSelectedKeys fields at one
     * SelectedSelectionKeySet, so each select() fills that set. Returns null when the selector is
     * not a sun.nio.ch.SelectorImpl or any reflective step throws; callers then fall back to
     * selector.selectedKeys().
     */
    public static SelectedSelectionKeySet getOptimizedSelectedKeys(Selector selector) {
        SelectedSelectionKeySet selectedKeySet = new SelectedSelectionKeySet();
        try {
            Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl");
            if (!selectorImplClass.isAssignableFrom(selector.getClass())) {
                return null;
            }
            Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
            Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");

            selectedKeysField.setAccessible(true);
            publicSelectedKeysField.setAccessible(true);

            selectedKeysField.set(selector, selectedKeySet);
            publicSelectedKeysField.set(selector, selectedKeySet);
            LOGGER.log(Level.INFO, "Successfully instrumented optimzed java.util.Set");
            return selectedKeySet;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Failed to instrument an optimized java.util.Set", t);
            return null;
        }
    }

    /**
     * Where a multi-master TCP read starts: past the meta prefix and the connection processor's
     * split bytes, which the processor fills in front of each message.
     */
    static int getMultiMasterReadPosition(ConnectionInfo connInfo) {
        Map<String, Object> map = (Map<String, Object>) connInfo.getObj();
        MultimasterTCPLogProcessor messageProcessor = (MultimasterTCPLogProcessor) map.get("logProcessor");
        return LogConnectionHandler.MESSAGE_META_LENGTH + messageProcessor.getSplitBytesLength();
    }

    /**
     * Returns -1 at end of stream, otherwise the count after storing it with setDataSize and
     * passing the flipped buffer to the handler. For UDP and multi-master TCP the count is the
     * buffer position, so it includes the meta prefix.
     */
    public static int readFromChannelPlain(ConnectionInfo connInfo, PortOperation portOperation, ByteBuffer byteBuffer) throws Exception {
        int bytesCount;

        boolean isMMServer = ServerIdentifier.isMultiMaster();
        // A caller's buffer is used only when the port allows reuse; otherwise connInfo.getSize()
        // sizes a new one, which also advances that connection's sizing state.
        if (!portOperation.getPortOptions().isReusableBuffer() || byteBuffer == null) {
            int size = connInfo.getSize();
            byteBuffer = ByteBuffer.allocate(size);
            LOGGER.log(Level.FINE, "Buffer Size to be allocated is {0}", size);
        }
        byteBuffer.clear();
        if (portOperation.isUDPConnectionProcessor()) {
            // The datagram lands after a MESSAGE_META_LENGTH gap; the header written below (UID
            // bytes, a length int, the sender address bytes, a port int) has to fit in that gap or
            // it would overwrite the datagram's start.
            byteBuffer.position(LogConnectionHandler.MESSAGE_META_LENGTH);
            SocketAddress remoteAdd = connInfo.getLogChannel().receive(byteBuffer);
            InetAddress inetAdd = ((InetSocketAddress)remoteAdd).getAddress();
            int port = portOperation.getPortOptions().getPort();
            int bufferPosition = byteBuffer.position(); //for UDP byteBuffer position need to set to 0 explicitly
            byteBuffer.position(0);
            byteBuffer.put(LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH);
            // The length counts everything after this int to the datagram's end: with a UID array
            // of L bytes and the datagram ending at position P, the value is P - 4 - L.
            byteBuffer.putInt(bufferPosition-4-LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length);
            byteBuffer.put(inetAdd.getAddress());
            // The local listening port from the port options, not the sender's port.
            byteBuffer.putInt(port);
            byteBuffer.position(bufferPosition);
            bytesCount = byteBuffer.position() == 0 ? -1 : byteBuffer.position();
        } else if (isMMServer) {
            // Multi-master TCP always gets a fresh buffer, larger than the connection size by the
            // prefix the log processor fills in later.
            int readPos = getMultiMasterReadPosition(connInfo);
            int size = connInfo.getSize() + readPos;
            byteBuffer = ByteBuffer.allocate(size);
            byteBuffer.position(readPos);
            bytesCount = connInfo.getLogChannel().read(byteBuffer);
            // Example: a prefix of 20 and 100 bytes read give 120; at end of stream or on a
            // zero-byte read the position stays at 20 and -1 is returned.
            bytesCount = byteBuffer.position() == readPos ? -1 : byteBuffer.position();
        }else {
            bytesCount = connInfo.getLogChannel().read(byteBuffer);
        }
        LOGGER.log(Level.FINE, "No of bytes read {0}", bytesCount);
        if (bytesCount < 0) {
            return bytesCount;
        }
        connInfo.setDataSize(bytesCount);
        byteBuffer.flip();
        portOperation.getPortOptions().getHandler().read(connInfo, byteBuffer);
        return bytesCount;
    }


    public static void setReusePort(final DatagramChannel channel) {
        LOGGER.log(Level.INFO, "Going instrumented reuse port option");
        try {
            Field fieldFd = channel.getClass().getDeclaredField("fd");
            fieldFd.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) fieldFd.get(channel);

            Class<?> netClass = Class.forName("sun.nio.ch.Net");
            Method methodSetIntOption0 = netClass.getDeclaredMethod("setIntOption0", FileDescriptor.class, boolean.class, int.class, int.class, int.class, boolean.class);
            methodSetIntOption0.setAccessible(true);
            methodSetIntOption0.invoke(null, fd, false, SOL_SOCKET, SO_REUSEPORT, 1, false);
            LOGGER.log(Level.INFO, "Successfully instrumented reuse port option");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to instrument reuse port option", e);
        }
    }

    public static int getNumberOfWorkerThreads(int multiplicationConstant,int numOfUdpThreads) {
    	// Example: 8 processors, a constant of 2 and 2 UDP threads give 14.
    	int numThreads = CommonUtil.getNumOfProcessors()*multiplicationConstant-numOfUdpThreads;
    	return numThreads;
    }
    
    public static BufferRegistry getBufferRegistry(ByteBuffer data)
    {
        // Absolute get(0) leaves the position alone; an empty buffer makes it throw
        // IndexOutOfBoundsException.
        if (data.get(0) == '<') { //first character in bytebuffer(message). Let the delimiter logic handle it
            return new DelimiterBufferRegistry();
        }
        return new MessageLenBufferRegistry(1);
    }

    /**
     * Frames the response as a 4-byte big-endian length followed by its bytes. With an SSLEngine
     * the frame is wrapped chunk by chunk into one scratch buffer, each chunk written before the
     * next wrap; any wrap status but OK, such as BUFFER_OVERFLOW or CLOSED, throws a
     * LogManagerException.
     */
    public static void sendAck(LogChannel channel, int status, String message, String header, SSLEngine sslEngine) throws Exception {
        byte[] responseBytes = LogManagerUtil.getResponseData(status, message, header);
        ByteBuffer byteBuff = ByteBuffer.allocate(responseBytes.length+4);
        byteBuff.putInt(responseBytes.length);
        byteBuff.put(responseBytes);
        byteBuff.flip();

        if (sslEngine != null) {
            ByteBuffer encryptedWriteBuf = ByteBuffer.allocate(1572864);
            SSLEngineResult sslEngineResult;
            while(byteBuff.hasRemaining()) {
                encryptedWriteBuf.clear();
                sslEngineResult = sslEngine.wrap(byteBuff, encryptedWriteBuf);
                if (sslEngineResult.getStatus() != SSLEngineResult.Status.OK) {
                    throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SSL_HANDSHAKE_FAILURE, "Unable to form encrypted message");
                }
                encryptedWriteBuf.flip();
                channel.write(encryptedWriteBuf);
            }
        }else{
            channel.write(byteBuff);
        }
    }

    public static void sendAck(LogChannel channel, int status, String message, SSLEngine sslEngine) throws Exception {
        sendAck(channel, status, message, null,  sslEngine);
    }

    /**
     * Null is ignored and close failures are logged without the exception and not rethrown, so
     * error paths can call this freely.
     */
    public static void closeLogChannel(LogChannel logChannel) {
        if (logChannel == null) {
            return;
        }
        try {
            logChannel.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the channel");
        }
    }
}
