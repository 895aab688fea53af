/*
 * Describes this host for multimaster use: its local IP address and an account label taken from
 * the user's home directory path, combined into a JSON object by getMultiMasterDetails.
 */
package com.zoho.logs.multimaster.util;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiMasterUtil {
    private static final Logger LOGGER = Logger.getLogger(MultiMasterUtil.class.getName());
	/**
	 * Relative path, so it resolves against the process's working directory.
	 */
	private static final String MULTIMASTER_CONF_DIR = "../conf/multimaster/";
	private static String account = null;
	private static String ipAddress = null;
	private static final String SAS = "sas";
	private static final String SAS1 = "sas1";

	/**
	 * Returns null if the IP lookup throws (the exception is logged) or either value is null; it
	 * also stores both values in the static fields as a side effect.
	 */
	public static JSONObject getMultiMasterDetails() {
		JSONObject multiMasterDetails = null;
		try {
			ipAddress = getMultiMasterIPAddress();
			account = getMultiMasterAccount();
			if (ipAddress == null || account == null) {
				return multiMasterDetails;
			}
			multiMasterDetails = new JSONObject();
            multiMasterDetails.put("ipAddress", ipAddress);
            multiMasterDetails.put("account", account);
		} catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in MultiMasterUtil While Getting MultiMaster Details ", e);
        }
		return multiMasterDetails;
	}

    /**
     * getLocalHost throws UnknownHostException when the local host name cannot be resolved.
     */
    public static String getMultiMasterIPAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Checks the whole path for "sas1" anywhere, so "/home/sas1/logs" gives "sas1" and
     * "/home/sas/logs" gives "sas".
     */
    public static String getMultiMasterAccount() {
		String userHome = getMultiMasterLogsDirectory();
		if (userHome.contains(SAS1)) {
			return SAS1;
		}
		return SAS;
	}

	public static String getMultiMasterLogsDirectory() {
        return System.getProperty("user.home") + "/" + "logs";
    }

    public static String getMultimasterConfDir() {
        return MULTIMASTER_CONF_DIR;
    }
}
