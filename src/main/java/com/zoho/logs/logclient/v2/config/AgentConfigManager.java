/*
 * Holds the agent's static settings and, with the dynamic config that AgentDynamicConfigManager
 * fetches, decides how logging behaves: transport, throttling, queue limits and target hosts. The
 * static block loads AGENT_CONFIG and calls init. When the agent is enabled and not local, init
 * either starts central logging at once or registers a ConfigLoader that starts it when a dynamic
 * config arrives. Several lookups (build version, DC mode, IAM service name, dev setup, transient
 * app server) are computed on first call and cached in static fields. Log types missing from the
 * dynamic config collect in invalidLogTypes until a LogTypeConfigLoader notification finds their
 * config.
 */
package com.zoho.logs.logclient.v2.config;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.logs.common.config.ConfigException;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.SASConfigUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.logger.GCLogHandler;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.handlers.UDPFwdLogServerLocalFileHandler;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationListener;
import com.zoho.logs.logclient.v2.metrics.AgentGranularMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.source.LogSource;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.manager.agent.BuildVersion;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentConfigManager {
	/**
	 * Assigned once in the static block and read by nearly every method; it is null only while
	 * that block is still running.
	 */
	public static final AgentConfig AGENT_CONFIG;
	
	
	/**
	 * Set while central logging waits for a dynamic config; ConfigLoader clears it after starting
	 * central logging.
	 */
	private static volatile ConfigLoader configLoader = null;
	/**
	 * Created by isInValidLogType on the first unknown type and cleared by the loader itself once
	 * invalidLogTypes is empty.
	 */
	private static volatile LogTypeConfigLoader logtypeConfigLoader = null;
	/**
	 * A concurrent set, because logging threads add to it while the notification handler removes
	 * entries through its iterator.
	 */
	private static Set<String> invalidLogTypes = ConcurrentHashMap.newKeySet();
	private static volatile BuildVersion buildVersion;
	/**
	 * Holds the instance while BuildVersion.init runs, so a nested call on the same thread gets it
	 * instead of starting a second init.
	 */
	private static BuildVersion buildVersionInInit;
	private static String iamServiceName;
	private static String dcMode;
	/**
	 * Null until isDevSetup first runs; isTransientAppServer and isSasApplication below are cached
	 * the same way.
	 */
	private static Boolean isDevSetup = null;

	/**
	 * Reentrant, so the nested getBuildVersion call made while this thread holds the lock does not
	 * block itself.
	 */
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());
	private static Boolean isTransientAppServer = null;
	private static final String SAS_CONFIGURATION_CLASS = "com.zoho.conf.Configuration";
    private static final String SAS_CONFIGURATION_METHOD = "getBoolean";
	private static final String SAS_TRANSIENT_APPSERVER_PROPERTY = "is.transient.app.server";
	private static final String SAS_APPLICATION_DETECTION_CLASS = "com.zoho.sas.filter.ServerHealthCheckFilter";
	private static Boolean isSasApplication = null;
	
	private static final Logger LOGGER = Logger.getLogger(AgentConfigManager.class.getName());
	
	/**
	 * Waits for the dynamic config: returns true while it is still absent, and once it exists
	 * clears the invalid-config flag, closes existing sources, starts central logging, drops the
	 * static reference and returns false.
	 */
	static class ConfigLoader extends ConfigNotifier
	{

		public ConfigLoader() {
			subscribeForNotification();
		}

		@Override
		protected boolean processNotification() {
			
			if(AgentDynamicConfigManager.agentDynamicConfig==null)
			{
				return true;
			}
			if (AgentDynamicConfigManager.isInvalidConfig()) {
				AgentDynamicConfigManager.resetInvalidConfigFlag();
			}
			AgentConfigManager.clearExistingSources();
			AgentConfigManager.initForCentralLogging();
			configLoader =null;
			return false;
			
		}
		
	}

	/**
	 * Returns true while any type in invalidLogTypes still lacks config; each type whose config
	 * has appeared is removed from the set and its source is removed from LogAPI, and once the set
	 * is empty the static reference is dropped and false is returned.
	 */
	static class LogTypeConfigLoader extends ConfigNotifier
	{

		public LogTypeConfigLoader() {
			subscribeForNotification();
		}

		@Override
		protected boolean processNotification() {
			if(AgentDynamicConfigManager.agentDynamicConfig==null)
			{
				return true;
			}
			Iterator<String> iterator=invalidLogTypes.iterator();
			while(iterator.hasNext())
			{
				String logTypeName=iterator.next();
				if(isLogTypeConfAvailable(logTypeName))
				{
					iterator.remove();
					LogAPI.removeSource(new ProjectServiceLogTypeNames(LogAPI.PROJECT_NAME,LogAPI.SERVICE_NAME,logTypeName));
					LOGGER.log(Level.INFO,"LogType removed from invalid log List {0}",logTypeName);
				}
				
				
			}
			if(invalidLogTypes.isEmpty())
			{
				logtypeConfigLoader =null;
				return false;
			}
			return true;
			
		}
		
	}


	private static boolean isFirstHealthCheckReceived = false;
	/**
	 * Double-brace initialisation: an anonymous ArrayList subclass naming the package loggers that
	 * get the UDP handler.
	 */
	private static final List<String> ZOHOLOGS_PACKAGES = new ArrayList<String>() {{
		add("com.zoho.logs.logclient");
		add("com.zoho.logs.manager");
		add("com.zoho.logs.common");
	}};

	static {
		try {
		    // Set before anything else in this block runs, so the shaded commons-logging picks the
		    // JDK logging adapter.
		    System.setProperty("com.zoho.logs.shaded.org.apache.commons.logging.Log", "com.zoho.logs.shaded.org.apache.commons.logging.impl.Jdk14Logger"); // No I18N
			AGENT_CONFIG = new AgentConfig(LogClientUtil.getLogAgentProperties());
			init();
		}
		catch (Exception e) {
			// A config error prints and halts the JVM with status 1 without running shutdown
			// hooks; any other failure is rethrown as an Error, so class initialisation fails.
			if (e instanceof ConfigException) {
				System.err.println(e);
				Runtime.getRuntime().halt(1);
			}
			// This throw also lets the compiler accept that the final AGENT_CONFIG is assigned on
			// every path that completes normally.
			throw new Error(e);
		}
	}
	/**
	 * Set only after the handler is attached, so a failed attempt is retried by the next
	 * initializeLogsAgentHandlerIfNeeded call.
	 */
	public static boolean isAgentHandlerInitialized = false;
	
	public static void initializeLogsAgentHandlerIfNeeded()
	{
		if(!isAgentHandlerInitialized)
		{
			initializeLogsAgentHandler();
		}
	}
	public static void initializeLogsAgentHandler()
	{
		try {
			// One handler instance is shared by all three package loggers, and with parent
			// handlers off their records reach only this handler.
			UDPFwdLogServerLocalFileHandler udpHandler = new UDPFwdLogServerLocalFileHandler();
			for(String logger : ZOHOLOGS_PACKAGES) {
				Logger logclientLogger = Logger.getLogger(logger); // No I18N
				logclientLogger.setUseParentHandlers(false);
				logclientLogger.addHandler(udpHandler);
			}
			isAgentHandlerInitialized =true;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initializing logs agent handler", e);
		}
	}
	public  static AgentDynamicConfig getAgentDynamicConfig() {
		return AgentDynamicConfigManager.agentDynamicConfig;
	}

	public static BuildVersion getBuildVersion() {
		// Double-checked locking: the volatile field is read without the lock and checked again
		// under it.
		if (buildVersion == null) {
			try (final CloseableLock.ResourceLock resourceLock = LOCK.lock()) {
				if (buildVersion != null) {
					return buildVersion;
				}
				
				// init logs through this agent, which asks again on this thread while LOCK is held
				if (buildVersionInInit != null) {
					return buildVersionInInit;
				}
				// Stored before init runs so a nested call during init can return it; buildVersion
				// is published only after init finishes.
				buildVersionInInit = new BuildVersion();
				buildVersionInInit.init(AGENT_CONFIG.getString("build.version.path"), AGENT_CONFIG.getString("build.name"), AGENT_CONFIG.getString("milestone.version.path"), AGENT_CONFIG.getString("milestone.name"));
				buildVersion = buildVersionInInit;
			}
		}
		return buildVersion;
	}

	public static String getDCMode() {
		// Falls back to the integer dc.mode property, e.g. 3 becomes "3"; with neither set, "" is
		// cached and the lookup is not repeated.
		if (dcMode == null) {
			dcMode = SASConfigUtil.getDCMode();
			if (StringUtil.isEmptyOrNull(dcMode)) {
				dcMode = AGENT_CONFIG.getInt("dc.mode") == null ? "" : String.valueOf(AGENT_CONFIG.getInt("dc.mode")); // No I18N
			}
		}
		return dcMode;
	}

	public static String getIAMServiceName() {
		if (iamServiceName == null) {
			// valueOf throws IllegalArgumentException if the property is not an AuthMechanism
			// constant name.
			AgentConfig.AuthMechanism authMechanism = AgentConfig.AuthMechanism.valueOf(AGENT_CONFIG.getString("authentication.mechanism")); // No I18N
			if (authMechanism == AgentConfig.AuthMechanism.NONE || authMechanism == AgentConfig.AuthMechanism.API_TOKEN || authMechanism == AgentConfig.AuthMechanism.API_KEY) {
				iamServiceName = "";
				return iamServiceName;
			}

			// Both exceptions and Errors such as a missing class are caught, leaving "" cached so
			// the lookup is not retried.
			try {
				iamServiceName = SecurityFilterProperties.getServiceName();
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception while fetching IAM Service Name",e);
			}
			catch (Error e) {
				LOGGER.log(Level.INFO,"Error while fetching IAM Service Name",e);
			}
			
			if (iamServiceName == null) {
				iamServiceName = "";
			}
		}

		return iamServiceName;
	}


	public static String getLogsDir() {
		String dir;

		dir = AGENT_CONFIG.getString("logs.directory");
		if (dir.contains("${user.home}")) {
			// The replacement is quoted so a home path with "$" or "\" is inserted literally, e.g.
			// "${user.home}/logs" becomes "/home/a/logs".
			dir = dir.replaceAll("\\$\\{user.home\\}", Matcher.quoteReplacement(CommonUtil.getUserHomeDir())); // No I18N
		}

		return dir;
	}
	public static int getMaxNumberOfAllowedMultiAttributeCounter()
	{
		// The static property wins if set; otherwise the dynamic value is used, or 100 when no
		// dynamic config exists. getMaxNumberOfLevelAllowed uses the same order.
		return AGENT_CONFIG.getInt("metrics.max.number.multilevelcounter.count") == null ? AgentDynamicConfigManager.agentDynamicConfig == null ? 100 : AgentDynamicConfigManager.agentDynamicConfig.metricsMaxNumberOfMultiLevelCounter : AGENT_CONFIG.getInt("metrics.max.number.multilevelcounter.count");
	}
	public static int getFileRotationSizeInMB(String logTypeName) {
		return AGENT_CONFIG.getInt(logTypeName,"file.rotation.size.mb");
	}
	
	public static long getFileRotationMinutes(String logTypeName) {
		return AGENT_CONFIG.getInt(logTypeName,"file.rotation.time.minutes");
	}
	
	public static int getAgentExecutorSize() {
		return AGENT_CONFIG.getInt("agent.executor.size");
	}

	public static int getMaxNumberOfLevelAllowed() {
		return AGENT_CONFIG.getInt("metrics.max.number.key") == null ? AgentDynamicConfigManager.agentDynamicConfig == null ? 100 : AgentDynamicConfigManager.agentDynamicConfig.metricsMaxNumberOfKey : AGENT_CONFIG.getInt("metrics.max.number.key");
	}

	public static int getNumberOfFilesToBeUploadedPerSchedule() {

		// Requires the dynamic config to be present; a dynamic value of 0 means the static
		// upload.files.count is used.
		return AgentDynamicConfigManager.agentDynamicConfig.numberOfFilesToBeUploadedPerSchedule != 0 ? AgentDynamicConfigManager.agentDynamicConfig.numberOfFilesToBeUploadedPerSchedule : AGENT_CONFIG.getInt("upload.files.count");
	}


	public static int getQueueSize(ProjectServiceLogTypeNames idKey) {
		return AGENT_CONFIG.getInt(idKey.logTypeName,"queue.size");
	}

	public static int getQueueThresholdPercentage() {
		if ( isAgentdynamicConfigAvailable()) {
			// Taking the minimum lets the dynamic config only lower the static percentage, e.g. 80
			// and 60 give 60.
			return Math.min(AGENT_CONFIG.getInt("queue.threshold.percentage"), AgentDynamicConfigManager.agentDynamicConfig.queueThresholdPercentage);
		}
		return AGENT_CONFIG.getInt("queue.threshold.percentage");
	}

	public static long getThreshold(String logType) {
		// Long.MAX_VALUE stands for no limit when the type has no dynamic info.
		long threshold = Long.MAX_VALUE;
		if ((isAgentdynamicConfigAvailable()) && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logType)) {
			return AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType).throttlingThreshold;
		}
		return threshold;
	}

	public static long getThresholdForThrottling(String logType) {
		// Threshold scaled by one plus the multiplier, e.g. 1000 and 0.5 give 1500. With no info,
		// Long.MAX_VALUE times 2 exceeds the long range and Math.round clamps it back to
		// Long.MAX_VALUE.
		return Math.round(getThreshold(logType) * (1 + getThresholdMultiplier(logType)));
	}

	public static double getThresholdMultiplier(String logType) {
		double multiplier = 1;
		if ((isAgentdynamicConfigAvailable()) && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logType)) {
			return AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType).throttlingMultiplier;
		}
		return multiplier;
	}

	/**
	 * Checks in order: external always uses FILE_DISK; a transient app server uses KAFKA with
	 * dynamic config, UDP without; any other host without dynamic config uses FILE_DISK; otherwise
	 * the dynamic overrides decide.
	 */
	public static AgentConfig.TransportMechanism getTransportMechanism(ProjectServiceLogTypeNames idKey) {
		if (isExternal()) {
			return AgentConfig.TransportMechanism.FILE_DISK;
		}

		if (isTransientAppServer()) {
			return isAgentdynamicConfigAvailable() ? AgentConfig.TransportMechanism.KAFKA : AgentConfig.TransportMechanism.UDP;
		}

		if (!isAgentdynamicConfigAvailable()) {
			return AgentConfig.TransportMechanism.FILE_DISK;
		}

		return getOverridenTransportMechanism(idKey);
	}

	/**
	 * Precedence is the per-type override, then the global override, then the static per-type
	 * transport.mechanism, which is read only when there is no global override.
	 */
	private static AgentConfig.TransportMechanism getOverridenTransportMechanism(ProjectServiceLogTypeNames idKey) {
		AgentDynamicConfig.LogTypeInfo logTypeInfo = AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(idKey.logTypeName);
		if ((logTypeInfo != null) && (logTypeInfo.logTypeSpecificTransportOverried != null)) {
			return logTypeInfo.logTypeSpecificTransportOverried;
		}

		if (AgentDynamicConfigManager.agentDynamicConfig.globalTransportOverride == null) {
			return AgentConfig.TransportMechanism.valueOf(AGENT_CONFIG.getString(idKey.logTypeName,"transport.mechanism"));
		}

		return AgentDynamicConfigManager.agentDynamicConfig.globalTransportOverride;
	}

	public static void init() throws Exception {
		// When disabled, GC logging and the configuration change listener are skipped too.
		if (!isLogAgentEnabled()) {
			return;
		}
		if(!isLocalLoggingEnabled()) {
			AgentMetrics.init();
			AgentGranularMetrics.init();
			// The else branch covers both an unresolved dynamic config and a project or service
			// mismatch; ConfigLoader then starts central logging on a later notification.
			if(!isInValidProjectOrServiceName() && isAgentdynamicConfigAvailable()) {
				initForCentralLogging();
			}
			else {
				configLoader =new ConfigLoader();
			}
			
		}
		// Runs for both local and central logging.
		LogClientUtil.fetchZacServiceInfo();
		initializeGCLogging();
		ConfigurationChangeListener.init();
	}

	private static void initializeGCLogging() {
		if(AGENT_CONFIG.getBoolean("logtype.gc.enabled")) {
			GCLogHandler.init();
		}
		
	}

	public static boolean isExternal() {
		return AGENT_CONFIG.getBoolean("is.external");
	}

	/**
	 * Returns false whenever no dynamic config exists, so every type counts as valid before one
	 * arrives. For an unknown type it queues a single server refresh after one second, logs per
	 * type through logPerTenMinutes, and records the type for LogTypeConfigLoader.
	 */
	public static boolean isInValidLogType(String logTypeName) {
		if (isAgentdynamicConfigAvailable() && !isLogTypeConfAvailable(logTypeName)) {
			if (!AgentDynamicConfigManager.newlogTypeList.contains(logTypeName)) {
				AgentDynamicConfigManager.newlogTypeList.add(logTypeName);
				AgentScheduleManager.schedule(AgentDynamicConfigManager::refreshFromServer, 1L, TimeUnit.SECONDS);
			}
			Exception e=new LogException(LogAgentErrorCodes.INVALID_LOGTYPE, "Invalid logtype " + logTypeName + " is being logged.");
			LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Logs will not be forwarded for " + logTypeName,
	                e, logTypeName);
			invalidLogTypes.add(logTypeName);
			if(logtypeConfigLoader==null)
			{
				logtypeConfigLoader=new LogTypeConfigLoader();
			}
			return true;
		}

		return false;
	}

	public static boolean isLogTypeConfAvailable(String logTypeName) {
		return isAgentdynamicConfigAvailable() && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logTypeName);
	}

	public static boolean isLocal() {
		return isLocalLoggingEnabled() || isInValidProjectOrServiceName();
	}

	public static boolean isLocalLoggingEnabled() {
		return  AGENT_CONFIG.getBoolean("local.logging") || isDevSetup();
	}

	public static boolean isInValidProjectOrServiceName() {
		// Because && binds tighter than ||, isInvalidConfig alone makes this true even with no
		// dynamic config; a name mismatch counts only when one exists.
		return (isAgentdynamicConfigAvailable()) && ((!AgentDynamicConfigManager.agentDynamicConfig.orgName.equals(AGENT_CONFIG.getString("project.name"))) || !AgentDynamicConfigManager.agentDynamicConfig.serviceName.equals(AGENT_CONFIG.getString("service.name"))) || AgentDynamicConfigManager.isInvalidConfig();
	}

	public static boolean isThrottlingEnabled(String logType) {
		boolean throttlingEnabled = false;
		// A transient app server turns throttling off whatever the dynamic config says.
		if (isTransientAppServer()) {
			return throttlingEnabled;
		}
		if ((isAgentdynamicConfigAvailable()) && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logType)) {
			return AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType).throttlingEnabled;
		}
		return throttlingEnabled;
	}


	
	/**
	 * Called from init and from ConfigLoader; the refresh listener starts only for non-external,
	 * non-grid hosts with config.refresh on.
	 */
	private static void initForCentralLogging() {
		if (!AgentConfigManager.isExternal() && Util.isNonGridContext() && AGENT_CONFIG.getBoolean("config.refresh")) {
			ConfigRefreshListener.init();
		}
		FileUploadAPI.init();
		LogLevelModificationListener.init();
	}

	public static boolean isDevSetup() {
		if (isDevSetup == null) {
			Pattern pattern = Pattern.compile(AGENT_CONFIG.getString("dev.account.regex"));
			// Inverted test: a host account that does not fully match dev.account.regex marks a
			// dev setup; the result is cached for the process.
			if (!pattern.matcher(CommonUtil.getHostAccount()).matches()) {
				isDevSetup = true;
			}
			else {
				isDevSetup = false;
			}
		}
		return isDevSetup;
	}


	public static boolean isAgentdynamicConfigAvailable() {
		return AgentDynamicConfigManager.agentDynamicConfig != null;
	}


	public static String getUDPHost() {
		// Unlike the TCP getters, no static fallback is used when dynamic config exists, so
		// udpServerInfo must be present in it.
		return isAgentdynamicConfigAvailable() ? getAgentDynamicConfig().udpServerInfo.ip : AGENT_CONFIG.getString("target.udp.host");
	}

	public static int getUDPPort() {
		return isAgentdynamicConfigAvailable() ? getAgentDynamicConfig().udpServerInfo.port : AGENT_CONFIG.getInt("target.udp.port");
	}
	
		
	public static String getTCPHost() {
		// Falls back to static target.tcp.host when there is no dynamic config or it carries no
		// TCP server.
		return isAgentdynamicConfigAvailable() && getAgentDynamicConfig().tcpServerInfo !=null ? getAgentDynamicConfig().tcpServerInfo.ip : AGENT_CONFIG.getString("target.tcp.host");
	}

	public static int getTCPPort() {
		return isAgentdynamicConfigAvailable() && getAgentDynamicConfig().tcpServerInfo !=null ? getAgentDynamicConfig().tcpServerInfo.port : AGENT_CONFIG.getInt("target.tcp.port");
	}


	
	public static boolean isLogAgentEnabled(){
		// AGENT_CONFIG is null only while this class is being initialised on the asking thread, e.g.
		// when its start-up logging makes JUL create the ApplicationLogHandler: not enabled yet.
		return AGENT_CONFIG != null && AGENT_CONFIG.getBoolean("zlogsagent.enabled");
	}
	

	public static String getServiceName() {
		return AGENT_CONFIG.getString("service.name");
	}

	public static boolean isEmptyAgentMetricsToBeUpdated() {
		// False when no dynamic config exists; isExcludeUrlMetricsToBeUpdated follows the same
		// rule.
		boolean updateEmptyAgentMetrics = false;
		if(isAgentdynamicConfigAvailable()) {
			updateEmptyAgentMetrics=getAgentDynamicConfig().updateEmptyAgentMetrics;
		}
		return updateEmptyAgentMetrics;
	}

	public static boolean isExcludeUrlMetricsToBeUpdated() {
		boolean upadteExcludeUrlMetrics = false;
		if(isAgentdynamicConfigAvailable()) {
			upadteExcludeUrlMetrics=getAgentDynamicConfig().upadteExcludeUrlMetrics;
		}
		return upadteExcludeUrlMetrics;
	}

	public static void clearExistingSources()
	{
		// LogAPI empties its source map and hands back the previous entries, each of which is
		// closed here.
		Map<String, LogSource> prevLogSource=LogAPI.clearAndGetLogSource();
		
		for(LogSource source : prevLogSource.values())
		{
			LOGGER.log(Level.INFO,"Clearing source for key {0} ",source.getIdkeyAsString());
			source.closeSource();
		}
		
	}
	public static Set<Object> getIAMAttributeKeys() {
		if(isAgentdynamicConfigAvailable()) {
			// Returns the dynamic config's own set; without a dynamic config, an immutable empty
			// set.
			return getAgentDynamicConfig().iamAttributeList;
		}
		return Collections.emptySet();
	}
	
	private static boolean checkTransientAppServerProperty()
	{
		if(isTransientAppServer==null)
		{
			try
			{
				// The property is read only when SASStartup is on this class loader, by calling
				// the static getBoolean of SAS_CONFIGURATION_CLASS through reflection; any
				// Exception or Error, like a missing class, caches false.
				if(ReflectionUtil.isClassPresent("com.adventnet.sas.startup.SASStartup", AgentConfigManager.class.getClassLoader())) {
					Class<?> clazz = ReflectionUtil.getClassWithoutInit(SAS_CONFIGURATION_CLASS);
					Method method = ReflectionUtil.getMethod(clazz, SAS_CONFIGURATION_METHOD, String.class);
					isTransientAppServer = (boolean)method.invoke(null, SAS_TRANSIENT_APPSERVER_PROPERTY);
				} else {
					LOGGER.log(Level.INFO,"SASStartup class not present");
					isTransientAppServer = false;
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO,"Exception while getting SAS config",e);
				isTransientAppServer = false;
			}
			catch (Error er)
			{
				LOGGER.log(Level.INFO,"Error while getting SAS config",er);
				isTransientAppServer = false;
			}
		}
		
		return isTransientAppServer;
	}
	
	public static boolean isTransientAppServer()
	{
		// With dynamic config the property counts only if useTransientAppServerProperty is set,
		// and short-circuiting then skips the reflective check; without it the property alone
		// decides.
		return isAgentdynamicConfigAvailable()? 
				getAgentDynamicConfig().useTransientAppServerProperty && checkTransientAppServerProperty() : checkTransientAppServerProperty(); 
	}

	public static boolean isSasAppServer() {

		try
		{	
			// Cached after the first successful check; a failed check caches false as well.
			if(isSasApplication == null) {
				isSasApplication = ReflectionUtil.isClassPresent(SAS_APPLICATION_DETECTION_CLASS, AgentConfigManager.class.getClassLoader());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception while checking sas appserver",e);
			isSasApplication = false;
		}
		catch(Error er) {
			LOGGER.log(Level.INFO,"Error while checking sas appserver",er);
			isSasApplication = false;
		}
		return isSasApplication;
	}

	/**
	 * A plain static flag with no synchronisation, written only by the setter below.
	 */
	public static boolean getFirstHealthCheckRequestStatus() {
		return isFirstHealthCheckReceived;
	}

	public static void setFirstHealthCheckRequestStatus(boolean status) {
		AgentConfigManager.isFirstHealthCheckReceived = status;
	}
	/**
	 * Read from static config on every call; nothing is cached.
	 */
	public static boolean isActionRuleEnabled() {
		return AGENT_CONFIG.getBoolean("action.rule.enabled");

	}

}
