/*
 * Holds multimaster settings read once from logconf.yaml into a static read-only map, plus a log
 * server URL set from outside. loadLogConf must run before the getters that read logConf, or those
 * getters throw NullPointerException. Values are converted with String.valueOf, casts or parsing.
 * A few getters fall back to defaults when a key is absent; the rest throw on missing or mistyped
 * keys. loadLogConf also passes test-grid, test-service and metrics settings on to ServerUtil and
 * CommonMMOrServerConf.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.util.ServerUtil;
import com.zoho.logs.multimaster.util.MultiMasterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMLogConf {
	
	private static final Logger LOGGER = Logger.getLogger(MMLogConf.class.getName());
	/**
	 * Built once at class initialization from the multimaster conf directory.
	 */
	private static final String LOG_CONF = MultiMasterUtil.getMultimasterConfDir() + "logconf.yaml";
	
	private static Map<String,Object> logConf = null;
	/**
	 * Keeps 900 unless stats_update_time parses as an int.
	 */
	private static int statsFrequencyTime = 900;
	/**
	 * Never read from YAML; only setLogServerURL sets it.
	 */
	private static String logServerURL;
	
	/**
	 * Cache for getOrgIDsToBeLoaded, filled on its first call.
	 */
	private static List<Long> orgList = null;
	
	/**
	 * After the first successful load, later calls return at once and do not re-read the file.
	 */
	public static void loadLogConf() throws Exception {
		if(logConf != null) {
			return;
		}
		logConf = IOUtil.parseYAML(LOG_CONF);
        LOGGER.log(Level.INFO,"Loaded Configuration is {0}",logConf);
        // Wrapped as unmodifiable so that callers of the getters cannot change the shared
        // settings.
        logConf=Collections.unmodifiableMap(logConf);
        try
        {
        // These four steps run in order inside one try. A missing stats_update_time makes
        // String.valueOf yield "null", parseInt then throws, and the test org, test services and
        // metrics flag are also left unset.
        statsFrequencyTime = Integer.parseInt(String.valueOf(logConf.get("stats_update_time")));
        ServerUtil.setTestGridOrgID(String.valueOf(logConf.get("test_org_id")));
        ServerUtil.setTestServices(StringUtil.getStrAsList((String) logConf.get("test_services")));
        CommonMMOrServerConf.confObj.setMMMetricsEnabled((Boolean) logConf.get("metrics_enabled"));
        }
        catch(Exception e)
        {
        	// optional settings; missing or invalid values are ignored
        }
    }
	
	/**
	 * Returns JSON with LogServerURL and OrgID. A null service name selects the main org_id.
	 */
	public static String getLogServerDetails(String serviceName) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("LogServerURL", getLogConsoleURLWithProtocol());
		String orgID=null;
		if(serviceName!=null)
		{
			
			orgID = getOrgID(serviceName);
		}
		else
		{
			orgID=getZohoOrgID();
		}
		jsonObject.put("OrgID", orgID);
		return jsonObject.toString();
	}
	
	public static String getOrgID(String serviceName) {
		// A case-insensitive "zohologs" prefix, as in ZohoLogsAgent, selects log_org_id; every
		// other name gets org_id.
		if(serviceName.toLowerCase().startsWith("zohologs")) {
			return getZohoLogOrgID();
		}
		return getZohoOrgID();
	}
	
	public static String getZohoOrgID() {
		// A missing key yields the string "null", not null. The other id getters behave the same
		// way.
		return String.valueOf(logConf.get("org_id"));
	}
	
	public static String getZoDoorOrgID() {
		return String.valueOf(logConf.get("zodoor_org_id"));
	}
	
	public static String getZohoLogOrgID() {
		return String.valueOf(logConf.get("log_org_id"));
	}
	
	public static String getTestGridOrgID() {
		return String.valueOf(logConf.get("test_org_id"));
	}
	
	public static String getLogConsoleURLWithProtocol() {
		return logServerURL;
	}
	
	public static String getLogConsoleURLWithOutProtocol() {
		String[] urlParts = logServerURL.split("//");
		return urlParts[1];
	}
	
	public static void setLogServerURL(String logServerURL)
	{
		MMLogConf.logServerURL = logServerURL;
	}
	
	public static int getWriterExecutorType() {
		return Integer.parseInt(String.valueOf(logConf.get("writer_executor_type")));
	}
	
	public static boolean isMMapQueueNeeded() {
		return Boolean.parseBoolean(String.valueOf(logConf.get("use_mmap_queue")));
	}
	
	public static boolean isTestMMapQueueNeeded() {
		return Boolean.parseBoolean(String.valueOf(logConf.get("use_test_mmap_queue")));
	}
	
	public static int getNumOfWriterThreads() {
		int processors = CommonUtil.getNumOfProcessors();
		// For example, 8 processors with a multiplier of 2 give 16 writer threads.
		return processors * getNumOfThreadsMultiplier();
	}

	public static int getRetryMaxPoolSize() {
		return Integer.parseInt(String.valueOf(logConf.get("retry_max_pool_size")));
	}

	public static int getRetryCorePoolSize() {
		return Integer.parseInt(String.valueOf(logConf.get("retry_core_pool_size")));
	}
	
	public static int getStatsFrequencyTime() {
		return statsFrequencyTime;
	}
	
	public static int getOptimumDiskUsagePercentage()
	{
		// Defaults to 85 when the key is absent.
		if(logConf.get("optimum_disk_usage_percentage")!=null)
		{
			return (int) logConf.get("optimum_disk_usage_percentage");
		}
		return 85;
	}
	
	public static int getCleanupInitialLevel()
	{
		// Defaults to 5 when the key is absent.
		if(logConf.get("cleanup_initial_level")!=null)
		{
			return (int) logConf.get("cleanup_initial_level");
		}
		return 5;

	}
	
	/**
	 * Returns the keys of the logtype map, in that map's iteration order.
	 */
	public static List<String> getLogType()
	{	
		List<String> logType = new ArrayList<String>();
		Map logDetailMap = (Map) logConf.get("logtype");
        Iterator<Map.Entry<String, Map>> it = logDetailMap.entrySet().iterator();
		while(it.hasNext())
		{
			 Map.Entry<String,Map> entry = (Map.Entry<String,Map>)it.next();
			 String logTypeName=entry.getKey();
			 Map logTypeMap=entry.getValue();
			 logType.add(logTypeName);
	 	}
		return logType;
	}
	
	/**
	 * Returns cleanup_threshold_level for the matching logtype name, or 1 when no name matches. A
	 * matching entry without that key throws when unboxing null.
	 */
	public static int getThresholdLevel(String logtype)
	{
		
		Map logDetailMap = (Map) logConf.get("logtype");
        Iterator<Map.Entry<String, Map>> it = logDetailMap.entrySet().iterator();
		while(it.hasNext())
		{
			 Map.Entry<String,Map> entry = (Map.Entry<String,Map>)it.next();
			 String logTypeName=entry.getKey();
			 Map logTypeMap=entry.getValue();
			 if(logTypeName.equals(logtype))
			 {
				 return (int) logTypeMap.get("cleanup_threshold_level");
			 }	 
	 	}
		
		return 1;
	}
	
	public static String getDefaultMMapQueueDir() {
		return String.valueOf(logConf.get("mmap_queue_dir"));
	}
	
	public static boolean isLogServerGridEnabled() {
		return (boolean) logConf.get("logserver_grid_available");
	}

	public static boolean isLogsUploadNeeded() {
		return (boolean) logConf.get("logsupload_available");
	}

	public static int getThresholdLogsUpload() {
		return (int) logConf.get("logsupload_threshold_MB");
	}

	public static String getLogsUploadCompressionType() {
		return String.valueOf(logConf.get("logsupload_compression_type"));
	}
	
	public static int getPort() {
		// 0 means the port key is absent.
		return logConf.get("port")==null?0:(int)logConf.get("port");
	}

	public static int getUdpPort() {
		return logConf.get("udpPort")==null?0:(int)logConf.get("udpPort");
	}
	public static int getNumOfThreadsMultiplier() {
		return (int) logConf.get("no_of_threads_multiplier");
	}
	
    public static String getServerKeyStoreFilePath() {
    	// The file name is trimmed and resolved relative to the multimaster conf directory. The
    	// other store paths below follow the same rule.
    	return MultiMasterUtil.getMultimasterConfDir() + ((String)logConf.get("server_keystore_file")).trim();
    }

    public static String getServerKeyStorePassword() {
    	return ((String)logConf.get("server_keystore_password")).trim();
    }

    public static String getServerTrustStoreFilePath() {
    	return MultiMasterUtil.getMultimasterConfDir() + ((String)logConf.get("server_truststore_file")).trim();
    }

    public static String getServerTrustStorePassword() {
    	return ((String)logConf.get("server_truststore_password")).trim();
    }
    
    public static String getClientKeyStoreFilePath() {
    	return MultiMasterUtil.getMultimasterConfDir() + ((String)logConf.get("client_keystore_file")).trim();
    }

    public static String getClientKeyStorePassword() {
    	return ((String)logConf.get("client_keystore_password")).trim();
    }
    
    public static boolean isSSLEnabled() {
    	// False when ssl_enabled is absent.
    	return StringUtil.isTrue(logConf, "ssl_enabled", false);
    }
    
    public static int getNumOfWriterThreadsForUDP() {
		// 0 is returned when the key is absent.
		Integer numOfThreads = (Integer) logConf.get("no_of_threads_for_udp");
		if(numOfThreads == null) {
			return 0;
		}
		return numOfThreads;
	}
    
    public static String getConsoleUrl() {
    	return (String) logConf.get("console_url");
    }
    
	/**
	 * Uses the YAML orgIdsToBeLoaded list when present, with an unchecked element type. If it is
	 * absent or not a List, the result is built from org_id, log_org_id and zodoor_org_id. A
	 * missing one of those makes parseLong throw on "null". The result is cached after the first
	 * call.
	 */
	public static List<Long> getOrgIDsToBeLoaded() {
		if (orgList == null) {
			try {
				orgList = (List<Long>) logConf.get("orgIdsToBeLoaded");
				if (orgList != null) {
					return orgList;
				}
			} catch (Exception ex) {

			}
			List<Long> ids = new ArrayList<Long>();
			ids.add(Long.parseLong(MMLogConf.getZohoOrgID()));
			ids.add(Long.parseLong(MMLogConf.getZohoLogOrgID()));
			ids.add(Long.parseLong(MMLogConf.getZoDoorOrgID()));
			orgList = ids;
		}
		return orgList;
	}
}
