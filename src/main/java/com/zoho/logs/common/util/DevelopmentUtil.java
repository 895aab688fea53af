package com.zoho.logs.common.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DevelopmentUtil
{
	private static final Logger LOGGER = Logger.getLogger(DevelopmentUtil.class.getName());
	
	/**
	 * Sets the development mode system properties from the given map and updates the development mode flag.
	 * @param propMap
	 */
	public static void handleDevelopmentModeProperties(Map<String, String> propMap) {
		// A missing key falls back to "false" for development mode and "0" for the current time.
		System.setProperty("development_mode", propMap.getOrDefault("s_development_mode", "false"));
		System.setProperty("set_current_time", propMap.getOrDefault("s_set_current_time", "0"));
		// The flag is read back from the system property, so only "true", in any letter case,
		// turns development mode on.
		developmentMode = Boolean.parseBoolean(System.getProperty("development_mode"));
	}

	/**
	 * This stays false until handleDevelopmentModeProperties runs, so any caller before that sees
	 * live mode.
	 */
	private static boolean developmentMode = false;
	
	/**
	 * @return true if this is not development mode
	 */
	public static boolean isLiveMode()
	{
		return !isDevelopmentMode();
	}
	
	public static boolean isDevelopmentMode() {
		return developmentMode;
	}
	
	/**
	 * Generic hook to start any services related to development mode
	 */
	public static void postLoadActions()
	{
		if(isLiveMode())
		{
			return;
		}
		
		try
		{
			// The class is looked up by name at run time, so there is no compile-time dependency
			// on it. Any failure, including the class being absent, is logged and does not
			// propagate.
			Class<?> clazz = ReflectionUtil.getClassWithoutInit("com.zoho.logs.test.generator.TestLogGeneratorService");
			Method method = clazz.getMethod("postLoadActions");
			// The receiver is null because the invoked method is static.
			method.invoke(null);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while reflection calling dev post load action", e);
		}
	}
}
