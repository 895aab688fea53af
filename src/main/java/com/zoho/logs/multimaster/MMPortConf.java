package com.zoho.logs.multimaster;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.queue.QueueManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Port descriptions of ../conf/multimasterPorts.yaml, a map of port to description, e.g.
 * "514: syslog udp". QueueManager loads this class by name.
 */
public class MMPortConf {

	public static Map<Object, String> getMultiMasterPortDescriptions() throws Exception {
		Map<Object, String> descriptions = new HashMap<>();
		Map<?, ?> ports = IOUtil.parseYAML(QueueManager.MULTIMASTER_PORTS_FILE_LOCATION);
		if (ports != null) {
			// QueueManager looks the descriptions up by Integer port.
			ports.forEach((port, description) -> descriptions.put(Integer.valueOf(String.valueOf(port).trim()), String.valueOf(description)));
		}
		return descriptions;
	}
}
