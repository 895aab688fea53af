/*
 * Timer task that first runs the inherited configuration refresh, then fetches the
 * IP-to-service-ID mapping from the console and passes it to MultimasterConfiguration.updateConf.
 * getInstance lazily creates one shared instance, which the server schedules on its timer.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.agent.ServiceConfigurationsDataUpdater;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MultimasterConfigurationsUpdater extends ServiceConfigurationsDataUpdater{

	private static final Logger LOGGER= Logger.getLogger(MultimasterConfigurationsUpdater.class.getName());

	private static MultimasterConfigurationsUpdater mmConfigurationUpdater =null;

	private static final String IP_DETAILS_URL = "ipVsServiceId.zl?";

	public static MultimasterConfigurationsUpdater getInstance() {
		if(mmConfigurationUpdater == null) {
			mmConfigurationUpdater = new MultimasterConfigurationsUpdater();
		}
		return mmConfigurationUpdater;
	}

	@Override
	public void run() {
		// The inherited refresh runs before the fetch on every tick.
		super.run();
		try {
			String url = getUrl();
			JSONObject configurationJson = (JSONObject) ServiceConfigurations.getConfigurationsFromUrl(url, AgentConf.isISCSignatureneeded(), false);
			MultimasterConfiguration.updateConf(configurationJson);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting configuration", e);
		}
	}

	/**
	 * Appends one appid parameter per org ID, joined with "&". With IDs 11 and 22 the query after
	 * "?" is "appid=11&appid=22". An empty list leaves the URL ending in "?".
	 */
	private String getUrl() {
		String domain = ServiceConfigurations.getConsoleUrl()+"/"+IP_DETAILS_URL;
		String paramName = "appid=";
		for(int i=0;i<ServiceConfigurations.getOrgIdsToBeLoaded().size(); i++) {
			domain = domain + paramName + ServiceConfigurations.getOrgIdsToBeLoaded().get(i);
			if( i != ServiceConfigurations.getOrgIdsToBeLoaded().size() -1 ) {
				domain += "&";
			}
		}
		return domain;
	}
}
