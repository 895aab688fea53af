/*
 * Helpers for the agent runtime: they locate resources and logging config files through class
 * loaders, work out the webapp name from the agent's library path, cache the process id and log
 * executor and cache statistics.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.thread.AppThreadPoolStats;
import com.zoho.logs.common.util.CommonUtil;

import java.io.InputStream;
import java.net.URL;

public class Util {

	private static final String ZLOGS_AGENT_NAMESPACE = "com.zoho.logs";
	private static final String SHADED_PATTERN_STR = "shaded";
	private static final String TOMCAT_CONTEXT = "/tomcat/";
	public static final String GRID_WAR = "grid";
	public static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";
	private static final String JVM_LOG4J_CONF_PATH = "log4j.configuration";
	public static final String JVM_LOG4J2_CONF_PATH = "log4j.configurationFile";
	public static final String SHADED_CLASS_NAMESPACE = "com.zoho.logs.shaded"; //NO I18N
	private static final String EXECUTOR_STATS = "executorstats";
	private static final String CACHE_STATS    = "cachestats";
	/**
	 * Lazily cached by getWarName and getProcessID, with no synchronization.
	 */
	private static String warName = null;
	private static Long pid = null ;

	public static InputStream getResourceAsStream(String resourcePath) {
		// Tries each class loader in order and returns the first stream found, or null if none has
		// the resource.
		for(ClassLoader classLoader:ClassLoaderUtil.getClassLoader())
        {
			InputStream resource = classLoader.getResourceAsStream(resourcePath);
			if (resource!= null) {
				return resource;
			}
        }
		return null;
	}

	public static long getProcessID(){
		if(pid == null){
			pid= CommonUtil.getProcessID();
		}
		return pid;
	}

	private static String getResourcePath() {
		for(ClassLoader classLoader:ClassLoaderUtil.getClassLoader()) {
			// Resolves the agent's package directory through the first class loader that can see
			// it.
			URL resource = classLoader.getResource(ZLOGS_AGENT_NAMESPACE.replace(".", "/") + "/");
			if (resource == null) {
				continue;
			}
			return resource.getPath();
		}
		return null;
	}

	public static boolean isNonGridContext() {
		String path = getResourcePath();
		// True unless the path contains both "/tomcat/" and "grid"; for example,
		// ".../tomcat/webapps/grid/..." gives false, and a missing path also gives false.
		return path !=null && (!path.contains(TOMCAT_CONTEXT) || !path.contains(GRID_WAR));
	}

	public static String getWarName() {
		try {
			if (warName == null) {
				String termBeforeWar = "webapps/";
				String libPath = getResourcePath();
				// For ".../webapps/app/WEB-INF/lib/x.jar" the text between "webapps/" and the next
				// slash gives "app"; without "webapps/" the name is "".
				int termBeforeWarIndex = libPath.indexOf(termBeforeWar);
				if (termBeforeWarIndex == -1) {
					warName = "";
				} else {
					int startIndex = termBeforeWarIndex + termBeforeWar.length();
					int endIndex = libPath.indexOf('/', startIndex);
					warName = libPath.substring(startIndex, endIndex);
				}
			}
		} catch (Exception e) {
			// On failure the name is cached as "" before rethrowing, so later calls return ""
			// without retrying.
			warName = "";
			throw e;
		}
		return warName;
	}

	public static String getJULPropsPath() {
		String filePath = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// A logging.properties found by the context class loader takes precedence over the JVM
		// system property.
		URL url = classLoader.getResource("logging.properties");
		if (url == null) {
			filePath = System.getProperty(JVM_LOGGING_CONF_PATH);
		} else {
			filePath = url.getPath();
		}
		return filePath;
	}

	public static String getLog4j2PropsPath() {
		String filePath = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL url = classLoader.getResource("log4j2.xml");
		if (url == null) {
			filePath = System.getProperty(JVM_LOG4J2_CONF_PATH);
		} else {
			filePath = url.getPath();
		}
		return filePath;
	}

	public static String getLog4jPropsPath() {
		String filePath = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL url = classLoader.getResource("log4j.properties");
		if (url == null) {
			filePath = System.getProperty(JVM_LOG4J_CONF_PATH);
		} else {
			filePath = url.getPath();
		}
		return filePath;
	}

	public static void logExecutorAndCacheStats() {
		try {
			LogAPI.log(EXECUTOR_STATS, AppThreadPoolStats.getExecutorStatsZLMap());
		} catch (Exception e) { }
		try {
			// The two cache-stats calls share one try block, so a failure in the first skips the
			// second.
			LogAPI.log(CACHE_STATS, CacheManager.getCacheStatsZLMap());
			LogAPI.log(CACHE_STATS, CaffeineCacheManager.getCacheStatsAsZLMap());
		} catch (Exception e) { }
	}
}
