/*
 * Turns java.util.logging records into ZLMap logs, fills in default fields, optionally forwards a
 * copy over UDP and then hands the map on to the parent handler's formatting. publish stores the
 * converted map as the record's only parameter before delegating to the parent, and format runs
 * the defaulting and the UDP send in that order, so the sent map already carries the defaults. The
 * UDP target is created lazily, once per handler, under a lock.
 */
package com.zoho.logs.logclient.v2.handlers;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.logger.ApplicationLogHandler;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LogServerLocalFileHandler;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.target.UDPTarget;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LogRecord;

public class UDPFwdLogServerLocalFileHandler extends LogServerLocalFileHandler {

    /**
     * Both names are read from the agent config once, when the class loads, and are used only as
     * fallbacks for logs lacking service or orgname.
     */
    public static final String SERVICE_NAME = AgentConfigManager.AGENT_CONFIG.getString("service.name");
    public static final String ORG_NAME = AgentConfigManager.AGENT_CONFIG.getString("project.name");
    private final CloseableLock lock = new CloseableLock(new ReentrantLock());
    /**
     * Volatile so the double-checked creation in getUdpTarget publishes a fully built target to
     * other threads.
     */
    private volatile UDPTarget udpTarget;
    private static final String AGENT_TAG = "zlogsagent_log";

    public UDPFwdLogServerLocalFileHandler() throws IOException, SecurityException {
    }

    @Override
    public synchronized void publish(LogRecord record) {
        ZLMap formattedMap = ApplicationLogHandler.getAsZLMap(record, record.getThrown(), null);
        // Replaces any parameters the record already had; the converted map travels to the parent
        // this way.
        record.setParameters(new Object[]{formattedMap});
        super.publish(record);
    }

    @Override
    protected String format(ZLMap log){
        // Must run before sendViaUDP: the meter there reads _zl_received_time, which is only
        // guaranteed once defaults are filled.
        updateDefaultFields(log);
        sendViaUDP(log);
        // The same mutated map, tag included, is what the parent formats.
        return super.format(log);
    }
    private UDPTarget getUdpTarget() {
        if (udpTarget == null) {
            try (CloseableLock.ResourceLock ignored = lock.lock()) {
                // The second check inside the lock stops two threads that both saw null from
                // building two targets.
                if (udpTarget == null) {
                    // The target is keyed on project, service and the fixed log type
                    // "application", matching the logtype forced in updateDefaultFields.
                    ProjectServiceLogTypeNames idKey = new ProjectServiceLogTypeNames(AgentConfigManager.AGENT_CONFIG.getString("project.name"),AgentConfigManager.AGENT_CONFIG.getString("service.name"),"application");
                    udpTarget = new UDPTarget(idKey, AgentConfigManager.AGENT_CONFIG);
                }
            }
        }
        return udpTarget;
    }

    private void sendViaUDP(ZLMap log){
        // Skipped in dev setups, in external setups, and whenever send.agent.logs is false.
        if(!AgentConfigManager.isDevSetup() && AgentConfigManager.AGENT_CONFIG.getBoolean("send.agent.logs") && !AgentConfigManager.isExternal()) {
            try {
                getUdpTarget().send(log);
                // Counted only after send returns without throwing; any failure, including a
                // received time that is not a Long, is swallowed so the local log still gets
                // written.
                AgentMetrics.markMeterSuccess("application", (Long) log.get("_zl_received_time"));
            }catch (Exception e){
                //ignore exception
            }
        }
    }

    private void updateDefaultFields(ZLMap log) {
        // Always overwritten; every other field below is set only when absent.
        log.put("logtype", "application");
        if (!log.contains("account")) {
            log.put("account", CommonUtil.getHostAccount());
        }
        if (!log.contains("_zl_host")) {
            log.put("_zl_host", CommonUtil.getHostIpAddress());
        }
        if (!log.contains("_zl_received_time")) {
            // Copies the record's timestamp, so received time equals event time for records that
            // don't carry one.
            log.put("_zl_received_time", (Long) log.get("_zl_timestamp"));
        }
        if (!log.contains("service")) {
            log.put("service", SERVICE_NAME);
        }
        if (!log.contains("orgname")) {
            log.put("orgname", ORG_NAME);
        }
        // Appended on every pass, so a map formatted twice would carry the tag twice.
        Util.appendTagToMessage(log, AGENT_TAG);
    }
}
