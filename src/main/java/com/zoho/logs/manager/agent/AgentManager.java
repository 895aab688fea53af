package com.zoho.logs.manager.agent;

import java.io.File;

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
		File location = new File(AgentManager.class.getProtectionDomain().getCodeSource().getLocation().getPath());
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
