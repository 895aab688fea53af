/*
 * Resolves the service name for an incoming syslog record. A name that does not begin with an
 * underscore is kept as given; otherwise the service is looked up from the project and the
 * sender's IP through the multimaster configuration.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.multimaster.MultimasterConfiguration;

public class SysLogUtil {

	public static final String SYSLOG_UID = "DUMMY_DUMMY_DUMMY_syslog_DUMMY_MIXED";
	
	/**
	 * String.matches must match the whole string, so ".*" absorbs everything after the leading
	 * underscore.
	 */
	private static final String DUMMY_SERVICE = "^_.*";
	
	public static final String SAS_LOG_CATEGORY = "SAS_LOG";
	
	
	public static String getService(String projectID, String incomingService, String account, String ip) throws Exception {
	    
            if (!incomingService.matches(DUMMY_SERVICE)) {
                return incomingService;
	    }
            // Returns null when no service ID is mapped for this project and IP; otherwise the ID
            // is turned into a service name through the shared configuration object.
            Long serviceID = MultimasterConfiguration.getServiceIDFor(projectID, ip);

            if (serviceID == null) {
                return null;
            } else {
                return CommonMMOrServerConf.confObj.getServiceNameTypeNameForID(projectID, serviceID);
            }
        }
}
