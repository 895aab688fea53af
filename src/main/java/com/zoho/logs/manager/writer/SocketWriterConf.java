/*
 * Reads the socket endpoint from the writer parameter map: host, port and an optional domain
 * suffix. updateHost and updatePort overwrite the endpoint in that map when the agent moves.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManagerUtil;

import java.util.Map;
import java.util.regex.Pattern;

public class SocketWriterConf extends WriterConf {

	public SocketWriterConf(LogManager logManager, Map<String, Object> socketWriterConf) {
		super(logManager, socketWriterConf);
	}

	public String getHost() throws Exception {
    	// A missing host entry becomes the text "null" through String.valueOf.
    	String host = String.valueOf(writerParams.get("host"));
    	if (StringUtil.isTrue(writerParams, "test_writer", false)) {
			// To support Local testing for SocketWriter
			return host;
		}
		// Outside test mode IP addresses are rejected, "localhost" becomes this machine's IP, and
		// any other name gets the domain suffix appended.
		if (LogManagerUtil.isHostIp(host)) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_HOST_NAME,
					"PLEASE CONTACT LOGS-TEAM FOR DOMAIN NAME INSTEAD OF CONFIGURING IP ADDRESS IN logging.properties");
		}
		if (host.equals("localhost")) {
			return CommonUtil.getHostIpAddress();
		} else {
			return host + getDomainSuffix();
		}
    }

	public String getHostWithoutSuffix() throws Exception {
		String domainSuffix = getDomainSuffix();
		// An empty suffix would split the host into single characters
		if (domainSuffix.isEmpty()) {
			return getHost();
		}
		// The suffix is quoted, so dots in it match literally. Example: host "logs" with suffix
		// ".a.b" gives "logs.a.b" from getHost, and the split returns "logs".
		return getHost().split(Pattern.quote(domainSuffix))[0];
	}

	public void updateHost(String host) {
		writerParams.put("host", host);
	}

	public void updatePort(Object port) {
		writerParams.put("port", port);
	}

    public int getPort() {
    	return NumberUtil.parseInt(writerParams.get("port"));
    }
    
	public String getDomainSuffix() {
		String domainSuffix = null;
		if (writerParams.containsKey("domain_suffix")) {
			domainSuffix = (String) writerParams.get("domain_suffix");
		}
		// A missing key and a null value both give an empty suffix.
		if (domainSuffix == null) {
			domainSuffix = "";
		}

		return domainSuffix;
	}
}
