package com.zoho.logs.manager.communication;

import java.nio.channels.ServerSocketChannel;

/**
 * The listening TCP socket of a port.
 */
public class LogServerSocketChannel extends LogChannel {

    public LogServerSocketChannel(ServerSocketChannel serverSocketChannel) {
        super(serverSocketChannel);
    }
}
