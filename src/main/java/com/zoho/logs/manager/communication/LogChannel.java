/*
 * Gives the port code one type over the different NIO channel kinds, so boss and worker code can
 * register, switch blocking mode, close and check any of them through the same calls.
 * Control-plane calls are forwarded to the shared SelectableChannel field, while each data
 * operation works only in a subclass that overrides it.
 */
package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Wraps one NIO channel of a port. Operations the wrapped kind of channel does not have throw
 * UnsupportedOperationException.
 */
public abstract class LogChannel {

    protected final SelectableChannel channel;

    protected LogChannel(SelectableChannel channel) {
        this.channel = channel;
    }

    /**
     * Under NIO, registering a channel still in blocking mode throws IllegalBlockingModeException,
     * so configureBlocking(false) has to be called first.
     */
    public SelectionKey register(Selector selector, int ops) throws IOException {
        return channel.register(selector, ops);
    }

    /**
     * The attachment is stored on the returned SelectionKey and can be read back later with
     * attachment().
     */
    public SelectionKey register(Selector selector, int ops, Object attachment) throws IOException {
        return channel.register(selector, ops, attachment);
    }

    /**
     * The cast is unchecked: a wrapped channel that is not a NetworkChannel fails here with
     * ClassCastException rather than UnsupportedOperationException.
     */
    public void bind(SocketAddress address) throws IOException {
        ((NetworkChannel) channel).bind(address);
    }

    public void configureBlocking(boolean block) throws IOException {
        channel.configureBlocking(block);
    }

    public void close() throws IOException {
        channel.close();
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    /**
     * The message names the concrete subclass; a read on a listening socket, for example, reports
     * "read on LogServerSocketChannel".
     */
    public int read(ByteBuffer buffer) throws IOException {
        throw new UnsupportedOperationException("read on " + getClass().getSimpleName());
    }

    public int write(ByteBuffer buffer) throws IOException {
        throw new UnsupportedOperationException("write on " + getClass().getSimpleName());
    }

    public SocketAddress receive(ByteBuffer buffer) throws IOException {
        throw new UnsupportedOperationException("receive on " + getClass().getSimpleName());
    }

    public InetSocketAddress getRemoteAddress() throws IOException {
        throw new UnsupportedOperationException("getRemoteAddress on " + getClass().getSimpleName());
    }
}
