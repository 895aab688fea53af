/*
 * Writes logs over one TCP SocketChannel to a host and port kept in static fields shared by every
 * instance. Each message is framed as its byte length in decimal, a space and the payload. open0
 * connects only when there is no open channel; rotate0 and a changed server in processNotification
 * close it, so the next open0 connects again.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPTarget extends Target {
    private static final Logger LOGGER = Logger.getLogger(TCPTarget.class.getName());

    /**
     * Static, so an address change applied by any instance is seen by all of them, though each
     * instance closes only its own channel.
     */
    private static String host = AgentConfigManager.getTCPHost();
    private static int port = AgentConfigManager.getTCPPort();

    private SocketChannel socketClient;

    public TCPTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit) {
        super(idKey, agentConfig, timeUnit.toMillis(rotationTime));
        subscribeForNotification();
    }

    @Override
    public void close() throws IOException {
        if(socketClient!=null){
            socketClient.close();
        }
        isOpen = false;
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    protected void open0() throws IOException {
        // Reuses an open channel; a new connection is made only when none exists or the last one
        // was closed.
        if(socketClient == null || !socketClient.isOpen()){
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socketClient = SocketChannel.open(socketAddress);
        }
    }

    @Override
    protected boolean ping() throws IOException {
        try {
            open0();
            return true;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean send0(byte[] bytes, ZLMap log) throws IOException, LogException {
        try {
            // Frame each message as "<length> <payload>"
            String msgLenPrefix = String.valueOf(bytes.length).concat(" ");
            // The prefix counts only the payload, e.g. a 5-byte payload is sent as "5 " followed
            // by those 5 bytes.
            byte[] logByteArr = ByteUtil.prependString(bytes, msgLenPrefix);

            ByteBuffer buffer = ByteBuffer.wrap(logByteArr);
            socketClient.write(buffer);
            buffer.clear();

            return true;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean rotate0() throws IOException {
        // Rotation drops the connection; the next open0 reconnects to the current host and port.
        close();
        return true;
    }

    @Override
    protected boolean processNotification() {
        // Nothing changes when the config has no TCP server info or names the same ip and port.
        if (AgentConfigManager.getAgentDynamicConfig().tcpServerInfo == null
                || (AgentConfigManager.getAgentDynamicConfig().tcpServerInfo.ip.equals(host)
                && AgentConfigManager.getAgentDynamicConfig().tcpServerInfo.port == port)) {
            return true;
        }
        host = AgentConfigManager.getAgentDynamicConfig().tcpServerInfo.ip;
        port = AgentConfigManager.getAgentDynamicConfig().tcpServerInfo.port;
        try {
            // Close errors are only logged; the method returns true either way.
            close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while process notification", e);
        }
        return true;
    }

}
