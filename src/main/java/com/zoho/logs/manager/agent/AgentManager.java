package com.zoho.logs.manager.agent;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Where the agent is installed, and the service it runs for.
 */
public class AgentManager {

	private static volatile String serviceName;

	/**
	 * The folder holding the agent's code: the folder of its jar (e.g. ".../webapps/ROOT/WEB-INF/lib"),
	 * or its classes folder.
	 */
	public static String getLibPath() {
		URL url = AgentManager.class.getProtectionDomain().getCodeSource().getLocation();
		File location;
		try {
			location = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			location = new File(url.getPath());
		}
		return (location.isFile() ? location.getParentFile() : location).getAbsolutePath().replace('\\', '/');
	}

	/**
	 * The "conf" folder beside the lib folder (e.g. ".../webapps/ROOT/WEB-INF/conf").
	 */
	public static String getConfDirPath() {
		return new File(getLibPath()).getParent().replace('\\', '/') + "/conf";
	}

	public static void registerService(String name) {
		serviceName = name;
	}

	public static String getServiceName() {
		return serviceName;
	}
}
