package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timer task that fetches the configurations of the orgs to be loaded from the console
 * ({@code <console>/serviceConfigurations.zl?appid=..&appid=..}, answer {"result": {"<orgID>": {..}, ..}})
 * and hands them to ServiceConfigurations.updateConfiguration (state file, Kafka conf).
 */
public class ServiceConfigurationsDataUpdater extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(ServiceConfigurationsDataUpdater.class.getName());

	private static final String SERVICE_CONFIGURATIONS_URL = "/serviceConfigurations.zl?";

	@Override
	public void run() {
		// Caught here, as an exception would end the timer thread.
		try {
			StringBuilder url = new StringBuilder(ServiceConfigurations.getConsoleUrl()).append(SERVICE_CONFIGURATIONS_URL);
			for (Object orgID : ServiceConfigurations.getOrgIdsToBeLoaded()) {
				url.append(url.charAt(url.length() - 1) == '?' ? "" : "&").append("appid=").append(orgID);
			}
			JSONObject configurations = (JSONObject) ServiceConfigurations.getConfigurationsFromUrl(url.toString(), false);
			// An empty or failed answer keeps the configurations in use.
			if (configurations != null && configurations.keys().hasNext()) {
				ServiceConfigurations.updateConfiguration(configurations);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting service configurations", e);
		}
	}
}
