/*
 * Timer task that posts the agent's current metrics to the console's update endpoint, sending the
 * org id, host IP and account along with them. getInstance lazily creates one shared instance.
 * Each run does nothing when there are no metrics or no console URL, and it resets the stats only
 * after a successful response.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.metrics.AgentMetrics;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.http.AgentConnectionUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.conn.ConnectTimeoutException;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentMetricsDataUpdater extends TimerTask {
	private static final Logger LOGGER = Logger.getLogger(AgentMetricsDataUpdater.class.getName());
	private static AgentMetricsDataUpdater agentMetricsUpdater = null;

	public static AgentMetricsDataUpdater getInstance() {
		if (agentMetricsUpdater == null) {
			agentMetricsUpdater = new AgentMetricsDataUpdater();
		}
		return agentMetricsUpdater;
	}

	@Override
	public void run() {
		try {
			String orgId = ServiceConfigurations.getMyOrgID();
			JSONArray value = AgentMetrics.getCurrentAgentStats();
			if (!(value.length() == 0) && ServiceConfigurations.getConsoleUrl() != null) {
				URIBuilder builder = new URIBuilder(ServiceConfigurations.getConsoleUrl())
						.setPath("/updateagentmetrics.zl");
				// The whole metrics array goes into one query parameter as JSON text.
				builder.addParameter("appid", orgId).addParameter("metrics", value.toString())
						.addParameter("ip", CommonUtil.getHostIpAddress()).addParameter("account", AgentConf.getAccount());
				String url = builder.toString();
				HttpPost httpPost = new HttpPost(url);
				HttpResponse response = AgentConnectionUtil.execute(httpPost);
				if (ConnectionUtil.isSuccess(response)) {
					LOGGER.log(Level.FINE, "AgentMetrics updated successfully.");
					// Stats are kept after a failed send, so the next run reports them again.
					AgentMetrics.resetAgentStats();
				} else {
					LOGGER.log(Level.INFO,"AgentMetrics update failed {0}", url);
				}
				// Consumes the response body so the pooled connection can be reused.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (Exception e) {
			// A connect timeout also logs the pool's connection stats, and every exception is then
			// logged at SEVERE rather than thrown.
			if (e instanceof ConnectTimeoutException) {
				LOGGER.log(Level.INFO, "Pooling connection manager stats {0}.", ConnectionUtil.getConnectionStats());
			}
			LOGGER.log(Level.SEVERE, "Exception while updating AgentMetrics", e);
		}
	}
}
