/*
 * Base for per-connection TCP framers that cut log messages out of a ByteBuffer and queue them.
 * setBufferData must be called before processMessages. processMessages skips TCP_META_LENGTH
 * bytes, lets the subclass restore any carried-over partial frame, then runs the subclass parser.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.manager.communication.ConnectionInfo;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.util.MMThreadLocal;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public abstract class MultimasterTCPLogProcessor {
    protected int messageLength = 0;

    protected int port;
    protected InetAddress remoteAddress;
    protected ByteBuffer buffer;
    /**
     * The limit captured when the buffer is set. offerMessage narrows the live limit, so
     * subclasses restore it from this value after each message.
     */
    protected int bufferLimit;

    public MultimasterTCPLogProcessor(ConnectionInfo connInfo) throws Exception {
        port = connInfo.getPortOperationObj().getPortOptions().getPort();
        remoteAddress = connInfo.getLogChannel().getRemoteAddress().getAddress();
    }

    public void processMessages() throws Exception {
        buffer.position(buffer.position() + LogConnectionHandler.TCP_META_LENGTH);
        processSplitMessageIfNeeded();
        processMessages0();
    }

    public void setBufferData(ByteBuffer buffer) {
        this.buffer = buffer;
        bufferLimit = buffer.limit();
    }

    public abstract void processMessages0 () throws Exception;

    public abstract void processSplitMessageIfNeeded();

    public abstract int getSplitBytesLength();

    public abstract void resetSplitBytes();

    /**
     * Writes a marker, the length messageLength plus eight, the peer address and the port from
     * bufferStartPosition onward, so callers place that start before the body. It then queues the
     * slice up to bufferEndPosition and leaves the limit there.
     */
    protected void offerMessage(int bufferStartPosition, int bufferEndPosition) throws Exception {
        buffer.position(bufferStartPosition);
        buffer.put(LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH);
        buffer.putInt(messageLength + 4 + 4);
        buffer.put(remoteAddress.getAddress());
        buffer.putInt(port);
        buffer.position(bufferStartPosition);
        buffer.limit(bufferEndPosition);
        MMThreadLocal.getTCPQueue().offer(buffer.slice());
        MMThreadLocal.udpProcessTimerStop();
        MMThreadLocal.udpProcessTimerStart();
        MMThreadLocal.incrementCounter();
    }
}
