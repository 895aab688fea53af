/*
 * Holds numeric codes for where an uploaded file came from, display names for some of those codes,
 * and a pattern for splitting upload file names into parts.
 */
package com.zoho.logs.manager.upload;

import java.util.regex.Pattern;

public class FileUploadConstants {

	public static final int LOG_AGENT_INTERNAL = 1;

	public static final int API_IMPORTED_FILE = 2;

	public static final int MULTIMASTER = 3;

	public static final int LOGSERVER = 4;

	public static final int LOG_AGENT_EXTERNAL = 7;

	public static  final String LARGE_LOGS = "LARGE_LOGS";

	/**
	 * Only codes 1, 3 and 4 have names; 2, 7 and any other value return null.
	 */
	public static String getType(int type){
		if(LOG_AGENT_INTERNAL == type){
			return "LogAgent";
		}else if(MULTIMASTER == type){
			return "MultiMaster";
		}else if(LOGSERVER == type){
			return "LogServer";
		}
		return null;
	}

	private static final String SERVICENAME = "^([a-zA-Z][a-zA-Z0-9]+)";
	private static final String LOGTYPE = "([a-z]+)";
	private static final String APPIP = "([0-9.]+)";
	private static final String ACCOUNTNAME = "([a-z0-9A-Z\\?-]+)";
	private static final String REST_CONTENT = "(.*)";
	private static final String ENDOFREGEX = "$";

	public static final Pattern FILE_NAME_REGEX = Pattern.compile(SERVICENAME+"_"+LOGTYPE+"_"+APPIP+"_"+ACCOUNTNAME+"_"+REST_CONTENT);
}
