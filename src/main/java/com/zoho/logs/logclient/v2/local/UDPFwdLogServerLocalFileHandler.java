/*
 * Extends the local file handler so each log map is also sent to a UDP target before the parent
 * formats it. Sending happens only when the agent config has local.logging off and send.agent.logs
 * on. Send failures are swallowed, so local writing continues regardless. The target is built
 * lazily, once, from the project id and service name.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.target.UDPTarget;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class UDPFwdLogServerLocalFileHandler extends LogServerLocalFileHandler {

    private final CloseableLock lock = new CloseableLock(new ReentrantLock());
    private volatile UDPTarget udpTarget;

    public UDPFwdLogServerLocalFileHandler() throws IOException, SecurityException {
    }

    @Override
    protected String format(ZLMap log) {
        sendViaUDP(log);
        return super.format(log);
    }

    private void sendViaUDP(ZLMap log) {
        if(LogAPI.AGENT_CONFIG.getBoolean("local.logging")) {
            // nothing is forwarded while logging locally
        } else if(LogAPI.AGENT_CONFIG.getBoolean("send.agent.logs")) {
            try {
                getUdpTarget().send(log);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the target
     * exists, and the second check inside the lock stops two threads from each building one.
     */
    private UDPTarget getUdpTarget() {
        if(udpTarget==null) {
            try(CloseableLock.ResourceLock resourceLock = lock.lock()) {
                if(udpTarget==null) {
                    ProjectServiceLogTypeNames idKey = new ProjectServiceLogTypeNames(
                            LogAPI.AGENT_CONFIG.getString("project.id"),
                            LogAPI.AGENT_CONFIG.getString("service.name"),
                            "application");
                    udpTarget = new UDPTarget(idKey, LogAPI.AGENT_CONFIG);
                }
            }
        }
        return udpTarget;
    }
}
