/*
 * Holds per-logger agent settings beside process-wide static values, and the nested LoggingConf
 * reads its keys from a logging.properties map that is loaded only once. Instance getters return
 * their own field when it is set, and otherwise fall back to globalConf or to the per-application
 * JSON in ServiceConfigurations, mostly when auto discovery is on. When the class loads, a static
 * block switches the whole process to local logging if the host account fails the allow regex. The
 * static throttling helpers read the same JSON, and a per-log-type entry under THROTTLING_INFO
 * wins over the application-level value.
 */
package com.zoho.logs.manager.agent;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.common.util.ServerIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * clone relies on super.clone, so a copy gets its own instance fields, while the static fields
 * stay shared by every copy.
 */
public class AgentConf implements Cloneable{

	private static final Logger LOGGER = Logger.getLogger(AgentConf.class.getName());
	/**
	 * Guards only the lazy creation of buildVersion in getBuildVersion.
	 */
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());

	private boolean isLocal = false;
	/**
	 * account, ipAddress, orgId and sslHost are static, so the first getter call fills them for
	 * every AgentConf at once.
	 */
	private static String account = null;
	private static String ipAddress = null;
	private static String orgId = null;
	private String logType = null;
	private String serviceName = null;
	private static boolean isExternal=false;

	private static boolean isISSignatureNeeded=true;

	private static String sslHost = null;
	private String host = null;
	/**
	 * Boxed so that null can mean unset, which makes getPort fall back to the multi-master port.
	 */
	private Integer port = null;

	private String logManagerConfPath = "/conf/logmanager.yaml";
	private static String keystorePath="/conf/zohologs.jks";
	private int wrapperLevel = 0;

	private String messageHandlerType = null;

	private Integer rotationIntervalInMinutes = null;

	private boolean needZuid = false;
	private boolean needReqID = false;
	private boolean loggerNameNeeded = true;
	private boolean threadNameNeeded = true;
	private boolean threadIDNeeded = true;
	private boolean classNameNeeded = true;
	private boolean methodNameNeeded = true;
	private String category = null;
	/**
	 * volatile lets the double-checked locking in getBuildVersion publish a fully initialised
	 * object to threads that skip the lock.
	 */
	private static volatile BuildVersion buildVersion;
	private static String iamServiceName;

	private String udpHost;
	private String token = null;
	private int udpPort;

	/**
	 * Shared by every instance; LoggingConf reads static state, so this object carries only its
	 * methods.
	 */
	static public LoggingConf globalConf = new LoggingConf();

	static {
		// Runs at class load, after globalConf is assigned above. Unless the properties already
		// ask for local mode, an account that does not fully match the allow regex forces global
		// local logging. For example, "web-01" fails the default ^[a-zA-Z0-9]*$ because of its
		// hyphen.
		if (!globalConf.isLocal()) {
			Pattern r = Pattern.compile(globalConf.getAccountAllowRegex());
			Matcher m = r.matcher(AgentConf.getAccount());
			if (!m.matches()) {
				globalConf.setLocal(true);
			}
		}
	}

	public static BuildVersion getBuildVersion(){
		// The outer check avoids taking the lock once the value is built, and the inner check
		// stops two waiting threads from both building it.
		if(buildVersion == null  ) {
			try(CloseableLock.ResourceLock resourceLock = LOCK.lock()) {
				if(buildVersion == null) {
					BuildVersion version = new BuildVersion();
					// All four inputs come from logging properties and have defaults, so init
					// always gets non-null arguments.
					version.init(globalConf.getBuildVersionFilePath(), globalConf.getBuildName(), globalConf.getMilestoneFilePath(), globalConf.getMilestoneName());
					setBuildVersion(version);
				}
			}
		}
		return buildVersion;
	}

	public static String getIAMServiceName() {
		if(iamServiceName == null) {
			// The value is cached on the first call; if the signature is disabled then, the empty
			// string stays even if setIsISCSignatureNeeded is later called with true.
			iamServiceName = isISCSignatureneeded() ? SecurityFilterProperties.getServiceName() : "";
		}
		return iamServiceName;
	}

	private static void setBuildVersion(BuildVersion buildVersion1) {
		buildVersion = buildVersion1;
	}


	/**
	 * Method will return Multi-Master host if enabled or else just fixed SSL/TCP host
	 */
	public String getHost() {
		// Auto discovery wins even over a set host. With it off, an empty host still goes to
		// getMMHost, which then returns the configured .host property or "".
		if (globalConf.isAutoDiscoveryEnabled() || StringUtil.isEmpty(host)) {
			return globalConf.getMMHost(serviceName);
		} else {
			return host;
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Method will return Multi-Master port if enabled or else just fixed SSL/TCP port
	 */
	public int getPort() {
		// Same rule as getHost; with discovery off and no .port property, getMMPort yields 0.
		if (globalConf.isAutoDiscoveryEnabled() || port == null) {
			return globalConf.getMMPort(serviceName);
		} else {
			return port;
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public static String getSslHost() {
		if(sslHost == null){
			// The ssl_host property defaults to "", which is non-null, so the lookup happens once;
			// setSslHost can replace it later.
			sslHost = globalConf.getSSLHost();
		}
		return sslHost;
	}

	public static void setSslHost(String host) {
		sslHost = host;
	}

	public static boolean isTracingEnabled(){
		return globalConf.isTraceRequestEnabled();
	}

	public static long getRequestTraceMaxTime(){
		return globalConf.getTraceRequestMaxTime();
	}

	public String getServiceName() {
		// Reads the agent config, not the serviceName field; the field is what the host, port and
		// UDP getters pass to globalConf.
		return AgentConfigManager.AGENT_CONFIG.getString("service.name");
	}

	public void setServiceName(String serviceName) {
		// The service is registered with AgentManager before the field is stored.
		AgentManager.registerService(serviceName);
		this.serviceName = serviceName;
	}

	public static boolean isExternal() {
		return isExternal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isLocal() {
		return this.isLocal;
	}

	public boolean isLocalLoggingEnabled() {
		// The third clause can only be true with auto discovery off, because getMMHost then
		// returns either a JSON host or the non-empty built name. A non-empty SSL host turns
		// discovery off and makes the clause false. So it holds only when neither a host nor an
		// SSL host is configured.
		return this.isLocal || globalConf.isLocal() || (StringUtil.isEmpty(getHost()) && StringUtil.isEmpty(getSslHost()));
	}

	public static String getAccount() {
		if (account == null) {
			// A null result from CommonUtil is not cached, so the lookup is retried on the next
			// call.
			account = CommonUtil.getHostAccount();
		}
		return account;
	}

	public static String getIpAddress() {
		if (ipAddress == null) {
			ipAddress = CommonUtil.getHostIpAddress();
		}
		return ipAddress;
	}

	public void setIpAddress(String ip) {
		// Although this is an instance method, it writes the static field, so it changes the IP
		// for every AgentConf.
		ipAddress = ip;
	}

	public AgentConf clone() throws CloneNotSupportedException {
		return (AgentConf) super.clone();
	}

	public static String getOrgId () {
		// The isEmpty test means an empty result is looked up again on every call.
		if (StringUtil.isEmpty(orgId)) {
			orgId = globalConf.getOrgID();
		}
		return orgId;
	}

	public static void setOrgId(String orgId1)  {
		// Only takes effect while no org ID is known, so the first non-empty value wins.
		if (StringUtil.isEmpty(orgId)) {
			orgId = orgId1;
		}
	}

	public String getLogType() {
		return this.logType;
	}

	public void setLogManagerConfPath(String logManagerConfPath) {
		this.logManagerConfPath = logManagerConfPath;
	}

	public String getLogmanagerconfPath() {
		return logManagerConfPath;
	}

	public static void setIsISCSignatureNeeded(boolean isISCSignatureNeeded) {
		isISSignatureNeeded = isISCSignatureNeeded;
	}

	public static boolean isISCSignatureneeded() {
		// Both must be true: the ISCSignature.enable property (default "true") and the static flag
		// set through setIsISCSignatureNeeded (default true).
		return globalConf.isISCSignatureneeded() && isISSignatureNeeded;
	}

	public void setUDPHost(String udpHost) {
		this.udpHost = udpHost;
	}

	public String getUDPHost() {
		// With discovery on, the host comes from the JSON or the property; otherwise it is the
		// setter's value, which may be null.
		if (globalConf.isAutoDiscoveryEnabled()) {
			return globalConf.getUDPHost(serviceName);
		} else {
			return udpHost;
		}
	}

	public void setUDPPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public int getUDPPort() {
		// With discovery off, this returns the set port, which is 0 if setUDPPort was never
		// called.
		if (globalConf.isAutoDiscoveryEnabled()) {
			return globalConf.getUDPPort(serviceName);
		} else {
			return udpPort;
		}
	}

	public static void setExternal(boolean _isExternal) {
		isExternal = _isExternal;
	}

	public void setLoggerWrapperLevel(int wrapperLevel) {
		this.wrapperLevel = wrapperLevel;
	}

	public int getLoggerWrapperLevel() {
		return this.wrapperLevel;
	}

	public void setMessageHandlerType(String messageHandlerType) {
		this.messageHandlerType = messageHandlerType;
	}

	public String getMessageHanlderType() {
		// Order: explicit setter, then the "<logType>.type" property, then the service's
		// forwarding type. The first non-null value is cached in the field.
		if(messageHandlerType == null) {
			messageHandlerType = LoggingConf.getForwardType(logType);
		}
		if(messageHandlerType == null) {
			messageHandlerType = ServiceConfigurations.getMessageForwardingType(serviceName);
		}
		return messageHandlerType;
	}

	public Integer getRotationIntervalInMinutes() {
		// Not cached: the property is parsed again on each call while the field is null.
		if(rotationIntervalInMinutes == null) {
			return LoggingConf.getRotationIntervalInMinutes(logType);
		}
		return rotationIntervalInMinutes;
	}

	public void setZuidNeeded(boolean needZuidVal) {
		needZuid = needZuidVal;
	}

	public boolean isZuidNeeded() {
		return needZuid;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public void setCategory(String cat) {
		category = cat;
	}

	public String getCategory() {
		return category;
	}

	public void setReqIDNeeded(boolean needReqIDVal) {
		needReqID = needReqIDVal;
	}

	public boolean isReqIDNeeded() {
		return needReqID;
	}


	public void setNeedClassName(boolean needClassName) {
		this.classNameNeeded = needClassName;
	}

	public boolean isClassNameNeeded() {
		return classNameNeeded;
	}

	public void setNeedMethodName(boolean needMethodName) {
		this.methodNameNeeded = needMethodName;
	}

	public boolean isMethodNameNeeded() {
		return methodNameNeeded;
	}

	public void setNeedLoggerName(boolean needLoggerName) {
		this.loggerNameNeeded = needLoggerName;
	}

	public boolean isLoggerNameNeeded() {
		return loggerNameNeeded;
	}

	public void setNeedThreadName(boolean needThreadName) {
		this.threadNameNeeded = needThreadName;
	}

	public boolean isThreadNameNeeded() {
		return threadNameNeeded;
	}

	public void setNeedThreadID(boolean needThreadID) {
		this.threadIDNeeded = needThreadID;
	}

	public boolean isThreadIDNeeded() {
		return threadIDNeeded;
	}

	public String getToken() {
		// Falls back to the authtoken property, which defaults to "", and caches it, so a later
		// property value is not seen.
		if(token == null){
			token = globalConf.getAuthToken();
		}
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	//LoggingConf
	public static class LoggingConf {

		// Below prefix values must match with entries in logging.properties
		private static final String CNAME = "com.zoho.logs.logclient.logger.ApplicationLogHandler";
		/**
		 * Prefix for the syslog forwarder keys, which are not under CNAME.
		 */
		private static final String LOGSERVER_HANDLER_CNAME = "LogServerHandler";
		/**
		 * System property that names the JUL config file; it is used only when no
		 * logging.properties is on the class path.
		 */
		private static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";

		/**
		 * Stays null until the first isLocal call; setLocal overrides it directly.
		 */
		private static Boolean local = null;

		/**
		 * Set in the finally block, so a failed or missing load is not retried. The map then stays
		 * null, and every getConf call returns its default.
		 */
		private static volatile boolean loggingPropLoaded = false;
		private static Map<String, String> loggingPropAsMap = null;

		/**
		 * Every LoggingConf getter goes through here; the first call triggers the one-time load of
		 * the properties.
		 */
		public static String getConf(String key, String defVal) {
			if (!loggingPropLoaded) {
				try {
					loggingPropAsMap = LoggingConf.getLoggingDotProperties();
				} catch (FileNotFoundException e) {
					LOGGER.log(Level.WARNING, "logging.properties not found");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in reading logging.properties", e);
				} finally {
					loggingPropLoaded = true;
				}
			}
			if (loggingPropAsMap != null) {
				return StringUtil.getDefaultIfNullInMap(loggingPropAsMap, key, defVal);
			}
			return defVal;
		}

		public String getServiceName() {
			// AGENT_CONFIG is null while the agent is loading it on this thread, e.g. when its
			// start-up logging makes JUL create the LogServerHandler: read the key it comes from.
			return AgentConfigManager.AGENT_CONFIG == null ? getConf("com.zoho.logs.config.service.name", null)
					: AgentConfigManager.AGENT_CONFIG.getString("service.name");
		}

		public static String getPIIFieldsForLogType(String logType) {
			// Key is the log type plus ".PIIFields"; the default "" means no fields are listed.
			return LoggingConf.getConf(logType+".PIIFields", "");
		}

		private static Map<String, String> getLoggingDotProperties() throws Exception {
			// The class-path resource comes first. Failing that, the file named by the JVM
			// property is used, and then logging.properties in the agent conf directory.
			Map<String, String> propsAsMap = LoggingConf.loadJuliLoggingProperties();
			if (propsAsMap == null) {
				String loggingConfFilePath = System.getProperty(JVM_LOGGING_CONF_PATH);
				if (StringUtil.isEmpty(loggingConfFilePath)) {
					loggingConfFilePath = AgentManager.getConfDirPath() + File.separator + "logging.properties";
					// Logged only when the conf-directory path is used, not when the path comes
					// from the JVM property.
					LOGGER.log(Level.INFO, "logging.properties loaded from {0}", new File(loggingConfFilePath).getAbsolutePath());
				}
				propsAsMap = IOUtil.getLoadedPropertiesMap(loggingConfFilePath);
			}
			return propsAsMap;
		}

		private static Map<String, String> loadJuliLoggingProperties() throws Exception {
			// Uses the thread's context class loader, so the result depends on the calling thread.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			try (InputStream propStream = classLoader.getResourceAsStream("logging.properties")) {
				if (propStream == null) {
					return null;
				}
				Map<String, String> propsMap = IOUtil.getLoadedPropertiesMap(propStream);

				Map<String, String> modifiedProps = new HashMap<>();
				List<String> invalidPropsList = new ArrayList<>();

				for (Map.Entry<String, String> entry : propsMap.entrySet()) {
					String propName = entry.getKey();
					// A key whose first character is a digit is logged, queued for removal, and
					// its value is copied under CNAME plus StringUtil.getSuffix(propName, CNAME).
					if (NumberUtil.isNumber(String.valueOf(propName.charAt(0)))) {
						LOGGER.log(Level.WARNING, "property - {0} should not start with number prefix, thus application won't start", entry);
						invalidPropsList.add(propName);
						String subPropName = StringUtil.getSuffix(propName, CNAME);
						modifiedProps.put(CNAME+subPropName, entry.getValue());
					}
				}
				// Changes are gathered during the loop and applied afterwards, because changing
				// propsMap while iterating its entrySet would throw
				// ConcurrentModificationException.
				propsMap.putAll(modifiedProps);
				for (String invalidProp : invalidPropsList) {
					propsMap.remove(invalidProp);
				}

				return propsMap;

			}
		}

		public String getOrgID() {
			// The org ID set on the service wins over the orgId property.
			if (StringUtil.isNotEmpty(ServiceConfigurations.getMyOrgID())) {
				return ServiceConfigurations.getMyOrgID();
			}
			return getConf(CNAME + ".orgId", "");
		}

		public String getMMHost(String applicationId) {
			if (null != applicationId) {
				// A per-application JSON host is used only when auto discovery is on and the
				// application has a MultiMaster_HOST entry.
				if(isAutoDiscoveryEnabled() && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("MultiMaster_HOST")) {
					return ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getString("MultiMaster_HOST");
				}
			}
			if(isAutoDiscoveryEnabled()){
				// Discovery without a JSON entry builds a fixed name from the prefix, "1" and
				// host.suffix; with suffix "-dc" this gives "zlogserver1-dc".
				return "zlogserver"+"1"+getMMSuffix();
			}
			return getConf(CNAME + ".host", "");
		}

		public String getMMSuffix(){
			return getConf("host.suffix", "");
		}

		public int getMMPort(String applicationId) {
			if (null != applicationId) {
				if (isAutoDiscoveryEnabled() && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("MultiMaster_PORT")) {
					return ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getInt("MultiMaster_PORT");
				}
			}
			if (isAutoDiscoveryEnabled()) {
				// Under discovery the default port is 10000. Otherwise the .port property is
				// parsed, with 0 when it is empty; non-numeric text throws NumberFormatException.
				return 10000;
			}
			String conf = getConf(CNAME + ".port", "");
			if (StringUtil.isEmpty(conf)) {
				return 0;
			} else {
				return Integer.parseInt(conf);
			}
		}

		public boolean isAutoDiscoveryEnabled(){
			// Any configured SSL host disables discovery, whatever host.autoDiscovery says; that
			// key defaults to "true".
			if (!StringUtil.isEmpty(getSSLHost())) {
				return false;
			}
			return Boolean.parseBoolean(getConf("host.autoDiscovery", "true"));
		}

		public boolean isTraceRequestEnabled(){
			return Boolean.parseBoolean(getConf(CNAME + ".traceRequest", "false"));
		}

		public boolean isExternal() {
			return Boolean.parseBoolean(getConf("com.zoho.logs.external", "false"));
		}

		public Long getTraceRequestMaxTime(){
			// Defaults to 5000; non-numeric text throws NumberFormatException.
			return Long.parseLong(getConf(CNAME + ".traceRequestMaxTime", "5000"));
		}

		private boolean isISCSignatureneeded() {
			return Boolean.parseBoolean(getConf("ISCSignature.enable", "true"));
		  }

		public String getDiscardException() {
			return getConf(CNAME + ".discardException", null);
		}

		public boolean isNoProxyEnabled() {
		  return Boolean.parseBoolean(getConf(CNAME + ".no_proxy", "true"));
		}

		public String getSSLHost() {
			return getConf(CNAME + ".ssl_host", "");
		}

		public String getAuthToken() {
			return getConf(CNAME + ".authtoken", "");
		}

		public String getKeyStoreFilePath() {
			return keystorePath;
		}

		public String getKeyStorePassword() {
			return "<KEYSTORE_PASSWORD>";
		}

		public boolean isLocal() {
			if (null == local) {
				// Boolean.parseBoolean ignores case, and anything other than "true" gives false.
				local = Boolean.parseBoolean(getConf(CNAME + ".local", "false"));
			}
			return local;
		}

		public String getAccountAllowRegex() {
			return getConf(CNAME + ".account_allowregex", "^[a-zA-Z0-9]*$");
		}

		public void setLocal(boolean local1) {
			local = local1;
		}

		public String getBuildVersionFilePath() {
			// The default keeps the ${user.home} placeholder; it is returned unexpanded.
			return getConf("buildversionfilepath","${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt");
		}

		public String getBuildName() {
			return getConf("buildname","name");
		}

		public String getMilestoneFilePath() {
			return getConf("milestonefilepath","${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt");
		}

		public String getMilestoneName() {
			return getConf("milestonename","mval");
		}

		public boolean isFileUploadSchedulerEnabled(){
			return Boolean.parseBoolean(getConf("FileUploadScheduler.enable","true"));
		}

		public String getUDPHost(String applicationId) {
			if(null != applicationId) {
				if (isAutoDiscoveryEnabled() && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("SYSLOGSERVER_HOST")) {
					return ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getString("SYSLOGSERVER_HOST");
				}
			}
			// The JSON value counts only under auto discovery; otherwise it is the property, with
			// a non-empty default.
			return getConf(LOGSERVER_HANDLER_CNAME + ".SyslogForwarder.host", "zlogserver-udp");
		}

		public int getUDPPort(String applicationId) {
			if(null != applicationId) {
				if (isAutoDiscoveryEnabled() && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("SYSLOGSERVER_PORT")) {
					return ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getInt("SYSLOGSERVER_PORT");
				}
			}
			return Integer.parseInt(getConf(LOGSERVER_HANDLER_CNAME + ".SyslogForwarder.port", "10003"));
		}

		public boolean isSysLogDataLoaded(String applicationId) {
			// Counts as loaded when both a UDP host and an org ID are non-empty.
			return StringUtil.isNotEmpty(getUDPHost(applicationId)) && StringUtil.isNotEmpty(getOrgID());
		}

		public String getManipulator() {
			return getConf(CNAME + ".manipulator", "com.zoho.logs.logclient.DefaultCustomLogManipulator");
		}

		public String getFormat() {
			return getConf(CNAME + ".format", null);
		}

		public String getFormatter() {
			return getConf(CNAME + ".formatter", "com.zoho.logs.logclient.LogsAgentFormatter");
		}

		public String getUDPServiceName() {
			// With no explicit key, the service name from the agent config or properties is used.
			return getConf("LogSyslogForwarder.serviceName", getServiceName());
		}

		public boolean isSysLogForwarderEnabled(String applicationId) {
			// On a server that is not multi-master, local mode or an empty host turns forwarding
			// off. On a multi-master server, only the enable property decides.
			if (!ServerIdentifier.isMultiMaster() && (isLocal() || StringUtil.isEmpty(getMMHost(applicationId)))) {
				return false;
			}
			return Boolean.parseBoolean(getConf(LOGSERVER_HANDLER_CNAME + ".SyslogForwarder.enable", "true"));
		}

		public static String getForwardType(String logType) {
			return getConf(logType + ".type", null);
		}

		public static Integer getRotationIntervalInMinutes(String logType) {
			// Reads the property twice, and a non-integer value throws NumberFormatException.
			return getConf(logType + ".rotationIntervalInMinutes", null) == null ? null : Integer.parseInt(getConf(logType + ".rotationIntervalInMinutes", null));
		}
	}

	public static long getThresholdForThrottling(String applicationId, String logType){
		// The result is threshold × (1 + multiplier): 1000 with 0.5 gives 1500, and the default
		// multiplier 1 doubles the threshold. With the default Long.MAX_VALUE the double overflows
		// the long range, and Math.round saturates it back to Long.MAX_VALUE.
		return Math.round(getThreshold(applicationId, logType) * (1 + getThresholdMultiplier(applicationId, logType)));
	}

	public static long getThreshold(String applicationId, String logType) {
		long threshold = Long.MAX_VALUE;
		// A per-log-type THROTTLING_THRESHOLD wins, then the application-level one; with neither,
		// Long.MAX_VALUE is returned. A null logType skips straight to the application level.
		if (applicationId != null && logType != null && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_INFO") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").has(logType) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").getJSONObject(logType).has("THROTTLING_THRESHOLD")) {
			threshold = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").getJSONObject(logType).getLong("THROTTLING_THRESHOLD");
		} else if (applicationId != null && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_THRESHOLD")) {
			threshold = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getLong("THROTTLING_THRESHOLD");
		}
		return threshold;
	}

	public static double getThresholdMultiplier(String applicationId, String logType) {
		double multiplier = 1;
		// Same precedence as getThreshold, with a default of 1.
		if (applicationId != null && logType != null && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_INFO") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").has(logType) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").getJSONObject(logType).has("THRESHOLD_MULTIPLIER")) {
			multiplier = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").getJSONObject(logType).getDouble("THRESHOLD_MULTIPLIER");
		} else if (applicationId != null && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THRESHOLD_MULTIPLIER")) {
			multiplier = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getDouble("THRESHOLD_MULTIPLIER");
		}
		return multiplier;
	}

	public static boolean isThrottlingEnabled(String applicationId, String logType){
		boolean flag = false;
		// The application-wide THROTTLING_ENABLED is required on both paths and is ANDed with
		// THROTTLING_ENABLED_FOR_IP, taken from the log-type entry first and then from the
		// application. Any missing key gives false.
		if (applicationId != null && logType != null &&  ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_ENABLED") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_INFO") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").has(logType) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").getJSONObject(logType).has("THROTTLING_ENABLED_FOR_IP")) {
				flag = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getJSONObject("THROTTLING_INFO").getJSONObject(logType).getBoolean("THROTTLING_ENABLED_FOR_IP") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getBoolean("THROTTLING_ENABLED");
		} else if (applicationId != null && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_ENABLED") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_ENABLED_FOR_IP")) {
				flag = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getBoolean("THROTTLING_ENABLED") && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getBoolean("THROTTLING_ENABLED_FOR_IP");
		}
		return flag;
	}

	public static boolean isThrottlingFileUploadEnabled(String applicationId){
		boolean flag = false;
		// False unless the application sets THROTTLING_FILEUPLOAD_ENABLED.
		if (applicationId != null && ServiceConfigurations.configurationsJson.has(applicationId) && ServiceConfigurations.configurationsJson.getJSONObject(applicationId).has("THROTTLING_FILEUPLOAD_ENABLED")) {
			flag = ServiceConfigurations.configurationsJson.getJSONObject(applicationId).getBoolean("THROTTLING_FILEUPLOAD_ENABLED");
		}
		return flag;
	}

}
