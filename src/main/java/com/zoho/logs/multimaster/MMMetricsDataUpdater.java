/*
 * Periodically pushes MM metrics to the console when they are enabled in configuration. Each run
 * reads the current stats as a JSON array, URL-encodes them into a "metrics" form field, and posts
 * it to the console's update URL. The stats are reset only after a successful request, so after a
 * failure the next run sends what has built up since.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.MMMetrics;
import com.zoho.logs.common.util.ConnectionUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMMetricsDataUpdater extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(MMMetricsDataUpdater.class.getName());

    private static MMMetricsDataUpdater mmMetricsUpdater = null;

    /**
     * One instance is created lazily on first call and returned to every later caller.
     */
    public static MMMetricsDataUpdater getInstance() {
        if (mmMetricsUpdater == null) {
            mmMetricsUpdater = new MMMetricsDataUpdater();
        }
        return mmMetricsUpdater;
    }

    @Override
    public void run() {
        if(!CommonMMOrServerConf.confObj.isMMMetricsEnabled()) {
            LOGGER.log(Level.INFO, "MM Metrics Disabled");
            return;
        }
        try {
            JSONArray value = MMMetrics.getCurrentMMStats();
            // With no stats collected, no request is sent.
            if (value.length() == 0) {
                LOGGER.log(Level.INFO, "MM Metrics Empty");
                return;
            }
            String url = ServiceConfigurations.getConsoleUrl() + "/updatemmmetrics.zl";

            // The JSON text is URL-encoded as UTF-8 so it can travel as a single form parameter.
            String qString = "metrics=" + URLEncoder.encode(value.toString(), StandardCharsets.UTF_8.name());

            Tuple<Integer, JSONObject> data = ConnectionUtil.dataFromPostUrlForAgent(url, qString, null, AgentConf.isISCSignatureneeded());
            if (ConnectionUtil.isRequestSuccess(data)) {
                LOGGER.log(Level.INFO, "MM tMetrics updated successfully {0}", url);
                // Stats are cleared only after the console accepted them, so a failed post keeps
                // them for the next run.
                MMMetrics.resetMMStats();
            } else {
                LOGGER.log(Level.INFO, "MM Metrics update failed {0}", url);
            }
        } catch (Exception e) {
            // The exception is caught so that one failed post does not end the Timer thread
            // running this task.
            LOGGER.log(Level.SEVERE, "Exception while updating MM Metrics", e);
        }
    }
}
