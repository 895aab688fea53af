package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/**
 * A connected TCP socket, accepted by a boss or opened by a socket writer.
 */
public class LogSocketChannel extends LogChannel {

    public LogSocketChannel(SelectableChannel socketChannel) {
        super(socketChannel);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        return ((SocketChannel) channel).read(buffer);
    }

    /**
     * Writes the whole buffer; on a non-blocking channel it retries until the socket has taken
     * every byte.
     */
    @Override
    public int write(ByteBuffer buffer) throws IOException {
        int written = 0;
        while (buffer.hasRemaining()) {
            int count = ((SocketChannel) channel).write(buffer);
            if (count == 0) {
                Thread.yield();
            }
            written += count;
        }
        return written;
    }

    @Override
    public InetSocketAddress getRemoteAddress() throws IOException {
        return (InetSocketAddress) ((SocketChannel) channel).getRemoteAddress();
    }
}
