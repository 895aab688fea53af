/*
 * Keeps a project-to-IP-to-service-ID mapping as one static JSON object that is mirrored to a
 * state file. loadFromFile restores it at startup, updateConf replaces it and rewrites the file,
 * and getServiceIDFor answers lookups against whichever object is current.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.agent.ServiceConfigurations;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MultimasterConfiguration extends ServiceConfigurations{

	/**
	 * Replaced wholesale by updateConf and loadFromFile, never edited in place.
	 */
	public static JSONObject multimasterConfiguration = new JSONObject();
	private static final Logger LOGGER = Logger.getLogger(MultimasterConfiguration.class.getName());
	private static final String IP_DETAILS_JSON_FILE_LOC = "../../statefile/ipdetails.json";

	/**
	 * Null or key-less input is ignored, so an empty fetch result never overwrites the saved
	 * mapping or its file.
	 */
	public static void updateConf(JSONObject configurationJson) throws Exception {
		if(configurationJson != null && configurationJson.keys().hasNext()) {
			synchronized (multimasterConfiguration) {
				multimasterConfiguration = configurationJson;
				writeToFile(IP_DETAILS_JSON_FILE_LOC, multimasterConfiguration);
			}
		}
	}

	public static void loadFromFile() {
		ServiceConfigurations.loadFromFile();
		try {
			// If reading fails, the error is logged at INFO and the previous mapping, initially an
			// empty object, stays in use.
			multimasterConfiguration = IOUtil.readFileAsJson(IP_DETAILS_JSON_FILE_LOC);
		} catch (Throwable e) {
			LOGGER.log(Level.INFO,"Exception while loading state file {0}", e.getMessage());
		}
	}

	public static Long getServiceIDFor(String projectID, String ip) {
		if(! multimasterConfiguration.has(projectID)) {
			return null;
		}
		if(! multimasterConfiguration.getJSONObject(projectID).has(ip)) {
			return null;
		}
		return multimasterConfiguration.getJSONObject(projectID).getLong(ip);
	}
}
