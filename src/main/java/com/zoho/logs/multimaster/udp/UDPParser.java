/*
 * Base for the format parsers that UDPParserManager tries in turn. Each parser returns a
 * UDPMessageWrapper when the message matches its format, and null otherwise. Subclasses share the
 * regex fragments defined here and getMessageWrapper, which resolves routing from the device map
 * and attaches meta JSON recording the parser id and storeip.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;

import java.util.Map;

public abstract class UDPParser {
	public abstract UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message) throws Exception;
	public abstract String getParserName();
	public static final String FALLBACK_ACCOUNT = "sas";
	public static final String SPACE = "\\s";
	public static final String MULTI_SPACE = "\\s+";
	public static final String OPTIONAL_MULTI_SPACE = "\\s*";
	/**
	 * Accepts a priority of 0 to 191 with no leading zero, through the branches 0, 1–99, 100–189
	 * and 190–191. So "<191>" matches, while "<192>" and "<05>" do not.
	 */
	public static final String PRIORITY = "<(?<priority>0|[1-9][0-9]?|1([0-8][0-9]|9[0-1]))>";

	/**
	 * For formats that carry no project and service: the device (host) name the record names, else the
	 * sender's IP, is looked up in CommonMMOrServerConf's device map to give (project, service). Null
	 * when neither is mapped.
	 */
	protected UDPMessageWrapper getMessageWrapper(String device, String ip, String logTypeName, int parserId, int msgFormat) throws Exception {
		Map<String, Tuple<String, String>> devices = CommonMMOrServerConf.getDevNameVsDestinationInfoMap();
		Tuple<String, String> destination = device == null ? null : devices.get(device);
		if (destination == null) {
			destination = devices.get(ip);
		}
		if (destination == null) {
			return null;
		}
		String project = destination.t1();
		long logTypeID = CommonMMOrServerConf.confObj.getLogTypeID(project, logTypeName);
		long serviceID = CommonMMOrServerConf.confObj.getServiceID(project, destination.t2());
		// The project key must parse as a long because it becomes orgID, so a non-numeric key
		// throws NumberFormatException.
		return new UDPMessageWrapper(Long.parseLong(project), destination.t2(), logTypeID, FALLBACK_ACCOUNT, ip, serviceID, msgFormat, getMetaJSONObject(parserId));
	}

	public JSONObject getMetaJSONObject(int parserId){
		JSONObject metaJson = new JSONObject();
		metaJson.put("storeip", true);
		metaJson.put("parserid", parserId);
		return metaJson;
	}
}
