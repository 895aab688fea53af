package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.thread.AppThread;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.throttling.TopMessageCounterManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Listener listen to the UDP notifications received from the server. On receiving notification,
 * Notify subscribed listeners defined in {@link AgentDynamicConfig.NotifyListenerConfig.ListenerType}
 * Check and refresh the config using {@link AgentDynamicConfigManager}.
 */
public class ConfigRefreshListener extends AppThread {
    private static final Logger LOGGER = Logger.getLogger(ConfigRefreshListener.class.getName());
    public static final int PORT = 6111;
    private static ConfigRefreshListener instance;
    private static final int MAX_LENGTH = 1024;
    private final DatagramSocket datagramSocket = new DatagramSocket(PORT);
    private final DatagramPacket dp = new DatagramPacket(new byte[MAX_LENGTH], MAX_LENGTH);

    /**
     * Inits the ConfigRefreshListener with socket connection and the thread.
     */
    public static synchronized void init() {
        try {
            instance = new ConfigRefreshListener();
            instance.start();
        } catch (SocketException e) {
            LOGGER.log(Level.WARNING, "Unable to start config refresh listener on port " + PORT, e);
        }
    }

    private ConfigRefreshListener() throws SocketException {
    }

    @Override
    public void run() {
        // Continuously receive UDP packets and process accordingly
        while (true) {
            try {
                datagramSocket.receive(dp);
                LOGGER.log(Level.FINE, "Received notification packet.");
                boolean isRefreshConfigNeeded = notifyListenerIfNeeded();
                refreshConfIfNeeded(isRefreshConfigNeeded);
            } catch (IOException e) {
                // Supress frequent kind of exception if occur
            }
        }
    }

    private void refreshConfIfNeeded(boolean isRefreshFromServerNeeded) {
        // Whenever there is a change in Agent Config, The server will notify to the Agent -> Agent will refresh the
        // config.
        if (isRefreshFromServerNeeded) {
            AgentDynamicConfigManager.refreshFromServer();
        }
    }

    private boolean notifyListenerIfNeeded() {
        String srcIP = dp.getAddress().getHostAddress();
        IPAddressAndPort consoleServer = AgentDynamicConfigManager.agentDynamicConfig.getConsoleServer(srcIP);
        if (consoleServer != null) {
            byte[] data = dp.getData();
            String receivedStr = new String(data, 0, dp.getLength());
            if (!receivedStr.equals("true")) {
                processServerNotification(consoleServer, receivedStr);
                return false;
            }
        }
        return true;
    }

    private void processServerNotification(IPAddressAndPort consoleServer, String receivedStr) {
        try {
            AgentDynamicConfig.NotifyListenerConfig notifyListenerConf = JacksonLibrary.MAPPER.readValue(receivedStr,
                    AgentDynamicConfig.NotifyListenerConfig.class);
            // validate the server instance to match with agent
            if (isSameInstanceOfAppServer(notifyListenerConf)) {
                // Refresh configuration from the server based on flag
                refreshConfIfNeeded(notifyListenerConf.listenerType.isRefreshConfigNeeded);
                // Notify the appropriate listener
                switch (notifyListenerConf.listenerType) {
                case GET_TOP_MESSAGES:
                    AgentDynamicConfig.NotifyListenerConfig.GetTopMessagesNotificationInfo notificationInfo = (AgentDynamicConfig.NotifyListenerConfig.GetTopMessagesNotificationInfo) notifyListenerConf.notificationData;
                    String logType = notificationInfo.logType;
                    int sampleTimeInSec = notificationInfo.timeInterval;
                    int noOfMessages = notificationInfo.messageLimit;
                    LOGGER.log(Level.INFO, "Get Top Rate Messages Listener notified with the data {0}", notificationInfo);
                    // Get top rate messages for the given (logType, sampleTimeInSec &
                    // messageLimit)
                    JSONObject topRateMsgResp = TopMessageCounterManager.processRequest(logType, sampleTimeInSec,
                            noOfMessages);
                    // Send processed top messages
                    TopMessageCounterManager.sendTopMessagesToServer(consoleServer, notificationInfo.reqId, logType,
                            topRateMsgResp);
                default:
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read Notification data/notify listener", e);
        }
    }

    /*
     * Returns true if the notification received is for the same server instance the agent is bound to use, i.e. the
     * account in the notification data matches the host account of the agent.
     */
    private boolean isSameInstanceOfAppServer(AgentDynamicConfig.NotifyListenerConfig notifyListenerConf) {
        return ((notifyListenerConf.notificationData.getAccount() != null)
                && (notifyListenerConf.notificationData.getAccount().equals(CommonUtil.getHostAccount())));
    }
}
