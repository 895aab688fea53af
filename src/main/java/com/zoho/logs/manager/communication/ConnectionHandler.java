package com.zoho.logs.manager.communication;

import com.zoho.logs.manager.LogConnectionProcessor;

import java.nio.ByteBuffer;

/**
 * Callbacks of a port's worker and boss threads for each connection: opened, data read, closed and
 * failed.
 */
public interface ConnectionHandler {

    void newConnection(ConnectionInfo connectionInfo) throws Exception;

    void read(ConnectionInfo connectionInfo, ByteBuffer buffer) throws Exception;

    void close(ConnectionInfo connectionInfo);

    void exceptionCaught(ConnectionInfo connectionInfo, Throwable cause);

    LogConnectionProcessor getProcessor();
}
