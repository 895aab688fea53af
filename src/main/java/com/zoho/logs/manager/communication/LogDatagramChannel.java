package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * The UDP channel of a port; each receive takes one datagram and returns its sender.
 */
public class LogDatagramChannel extends LogChannel {

    public LogDatagramChannel(DatagramChannel datagramChannel) {
        super(datagramChannel);
    }

    @Override
    public SocketAddress receive(ByteBuffer buffer) throws IOException {
        return ((DatagramChannel) channel).receive(buffer);
    }
}
