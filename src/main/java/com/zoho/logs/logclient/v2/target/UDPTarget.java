/*
 * Sends each record's bytes as one datagram through a SimpleTarget built on first open. A
 * configuration notification compares the sender's address with AgentConfigManager's current one.
 * On a change it closes and drops the sender, so the next open0 builds one to the new address.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends each record as one datagram to the UDP log server: the dynamic udpServerInfo, else
 * target.udp.host and target.udp.port.
 */
public class UDPTarget extends Target {
    private static final Logger LOGGER = Logger.getLogger(UDPTarget.class.getName());

    private SimpleTarget sender;

    public UDPTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {
        super(idKey, agentConfig);
        subscribeForNotification();
    }

    @Override
    protected void open0() throws IOException {
        // The first open builds the sender; later opens, such as after close, reopen the existing
        // one at its old address.
        if (sender == null) {
            sender = new SimpleTarget(AgentConfigManager.getUDPHost(), AgentConfigManager.getUDPPort());
        } else {
            sender.open();
        }
    }

    @Override
    protected boolean send0(byte[] data, ZLMap log) throws IOException {
        sender.send(data);
        // Any send that does not throw counts as delivered, since a datagram gets no
        // acknowledgement.
        return true;
    }

    @Override
    protected boolean rotate0() {
        // Datagrams leave nothing to rotate, so rotation always succeeds.
        return true;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws Exception {
        if (sender != null) {
            sender.close();
        }
        // Cleared even when no sender was ever built.
        isOpen = false;
    }

    @Override
    protected boolean processNotification() {
        // A new server address drops the sender, so the next send opens one to that address.
        if (sender != null && (!sender.getHost().equals(AgentConfigManager.getUDPHost()) || sender.port() != AgentConfigManager.getUDPPort())) {
            try {
                close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while process notification", e);
            }
            // Cleared after close so open0 takes the build branch with the new host and port
            // instead of reopening the old address.
            sender = null;
        }
        return true;
    }
}
