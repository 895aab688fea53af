/*
 * Gathers disk usage of the per-service log directories on this host and posts it as JSON to the
 * console on each timer run. getInstance must run first: it sets the shared static log directory,
 * the account label and a snapshot of the service directories, which getMultimasterDetailsInJSON
 * then reads. run builds the payload through getMultimasterDetailsInJSON, which walks each service
 * with getLogTypeSpecificSizes and reshapes the result with convertMapToJSONLogTypeSpecificSizes.
 * It hands the payload to sendRequest only when it is not null. The two virtual-IP helpers are not
 * called from this class's own flow.
 */
package com.zoho.logs.multimaster.stats;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ConnectionUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.manager.MultiMasterConnectionProcessor;
import com.zoho.logs.multimaster.MMDataRemoverTimerTask;
import com.zoho.logs.multimaster.MMLogConf;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMServiceMetaDataCollectorTimerTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(MMServiceMetaDataCollectorTimerTask.class.getName());
    /**
     * Lazily created single instance, returned by every getInstance call.
     */
    private static MMServiceMetaDataCollectorTimerTask dataSender = null;
    private static String logDir = null; 
    /**
     * Snapshot of the log directory's entries taken by getInstance; run does not list the
     * directory again, so service directories added later are only seen after another getInstance
     * call. It is null when the directory cannot be listed.
     */
    private static File[] serviceList = null;
    private static String account = null;

    /**
     * Returns the shared instance, but on every call also overwrites the static state: the first
     * configured log directory, the account (sas1 when the path contains that text anywhere,
     * otherwise sas) and a fresh directory listing.
     */
    public static MMServiceMetaDataCollectorTimerTask getInstance() {
        LOGGER.log(Level.INFO, "MMServiceMetaDataCollectorTimerTask Initializing...");
        if (dataSender == null) {
        	dataSender = new MMServiceMetaDataCollectorTimerTask();
        }
        LOGGER.log(Level.INFO,"MMServiceMetaDataCollectorTimerTask instance is {0} ",dataSender);
        // Only the first entry is used, so the list must hold at least one directory or get(0)
        // throws.
        List<String> logDirList = MMDataRemoverTimerTask.getLogDir();
        logDir = logDirList.get(0);
        if(logDir.contains("sas1")){
        	account = "sas1";
        }
        else{
        	account = "sas";
        }
        File logDirFile = new File(logDir);
        serviceList = logDirFile.listFiles();
        LOGGER.log(Level.INFO,"LogDir : {0} Account Type : {1}, Service List :{2}", new Object[] {logDir,account,serviceList});
        return dataSender;
    }

	@Override
	public void run() {
		// A null result means there was nothing to report or collection failed, so nothing is
		// sent.
		JSONObject multiMasterDetails = getMultimasterDetailsInJSON();
		if(multiMasterDetails != null) {
			LOGGER.log(Level.FINE, "ServiceMetaData : {0}", multiMasterDetails);
    		sendRequest(multiMasterDetails);
		}
	}
	
	/**
	 * Returns account, physical_ip (the local host name's address), free_space of the log
	 * directory's partition in bytes and serviceSizeArray, or null when the service snapshot is
	 * null or any step throws. If getInstance has not run, logDir is null and new File throws
	 * inside the try, so the result is null.
	 */
	public JSONObject getMultimasterDetailsInJSON()
	{
		
		JSONObject jsonObject = new JSONObject();
		// Map from service directory name to org ID; a directory with no entry ends up only in the
		// SEVERE log below.
		Map<String, String> serviceWithOrgID = MultiMasterConnectionProcessor.getServicesWithOrgID();
		LOGGER.log(Level.INFO, "Services with Org ID - {0}", serviceWithOrgID);
		
		try
		{
	       	File logDirFile = new File(logDir);
			String physicalIP = InetAddress.getLocalHost().getHostAddress();
			
			jsonObject.put("account", account);
	        jsonObject.put("physical_ip", physicalIP);
	        jsonObject.put("free_space",logDirFile.getFreeSpace());
	        
	        LOGGER.log(Level.INFO,"Account :{0}, Physical IP :{1}", new Object[] {account,physicalIP});

			JSONArray serviceSizeJSONArray = new JSONArray();
			List<String> outdatedServices = new ArrayList<String>();
			if(serviceList == null)
			{
				LOGGER.log(Level.INFO, "ServiceList is Empty, Details not sent to Console");
				return null;
			}
			for(File service:serviceList)
	        {    
	            // Plain files in the log directory are skipped; each service is expected to be a
	            // directory.
	            if(service.isDirectory())
                {
            		JSONObject serviceDetails = new JSONObject();	
            		// Total size of the whole service folder, independent of the today/yesterday
            		// breakdown under logTypes.
            		long size = IOUtil.getFolderSize(service);
            		LOGGER.log(Level.INFO, "Getting file size for Service : {0} Size: {1}", new Object[] {service,size});
            		
    				serviceDetails.put("size", size);
    				String serviceName = service.getName();
    				String orgID = serviceWithOrgID.get(serviceName);
	    			serviceDetails.put("serviceName", serviceName);
	    			JSONObject logTypeSpecificSizes = convertMapToJSONLogTypeSpecificSizes(getLogTypeSpecificSizes(service));
	    			serviceDetails.put("logTypes", logTypeSpecificSizes);
	    			// Services without an org ID are still sized and walked, but only their names
	    			// are kept for the log.
	    			if(orgID  == null) {
	    				outdatedServices.add(serviceName);
	    			}
	    			else {
		    			serviceDetails.put("orgID", orgID);
		    			serviceSizeJSONArray.put(serviceDetails);			//Only services with an org ID are added to the JSONArray
	    			}
                }
	        }
			jsonObject.put("serviceSizeArray", serviceSizeJSONArray);
			LOGGER.log(Level.INFO, "Service Details : {0}", serviceSizeJSONArray);
			LOGGER.log(Level.SEVERE, "OrgID not assigned for following services : {0}. Service Details for these service is not sent to Console", outdatedServices);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getting ServiceMetaData",e);
			return null;
		}
	    return jsonObject;
	}
	
	/**
	 * Turns logType -> (day start millis -> bytes) into a JSON object keyed by log type, whose
	 * value is an array of one-key objects, one per day. Example: {error: {D: 150}} becomes
	 * {"error":[{"D":150}]} with D written as its decimal millis string. Array order follows
	 * HashMap iteration, so days are not sorted.
	 */
	public JSONObject convertMapToJSONLogTypeSpecificSizes(Map<String, Map<Long, Long>> logTypeSizeMap) throws Exception
	{
		JSONObject logTypeSizeJSON = new JSONObject();
		for (Map.Entry<String,Map<Long, Long>> logType : logTypeSizeMap.entrySet()) {
	        String key = logType.getKey();	
	        JSONArray days = new JSONArray();
	        Map<Long, Long> logTypeDays = logType.getValue();
	        for (Map.Entry<Long, Long> logTypeDay : logTypeDays.entrySet()) {
	        	JSONObject logTypeDayJSON = new JSONObject();	
	        	logTypeDayJSON.put(String.valueOf(logTypeDay.getKey()), logTypeDay.getValue());
		      	days.put(logTypeDayJSON);
	        }
	        logTypeSizeJSON.put(key,days);
	    }
		return logTypeSizeJSON;
	}
	
	/**
	 * Sums file sizes per log type per day. Layout one is service/year/month/day/hour/files, where
	 * the log type is the file name up to the first underscore. Layout two is service/dir/file,
	 * where that directory's name is the log type and the date comes from the file name. Example:
	 * hour files error_1.log (100 bytes) and error_2.log (50 bytes) under today's directory give
	 * {error: {todayStart: 150}}.
	 */
	public Map getLogTypeSpecificSizes(File service) throws Exception{
        // Both bounds are day start times so they can be compared for equality with the day start
        // of each parsed directory date.
        long currentDateInMillis = StartEndTime.getDayStartTime();
		long yesterdayDateInMillis = StartEndTime.getStartTimeForGivenDaysAgo(1);
		Map<String,Map<Long,Long>> logTypeSizeMap = new HashMap<>();
		File[] years = service.listFiles();				//Year directories
        for(File year : years)
        {    
        	if(year.isDirectory())
            {
				// Keeps only entries modified at or after yesterday's start, which limits the walk
				// to recently touched months and files; the anonymous filter can read
				// yesterdayDateInMillis because that local is effectively final.
				File[] months = year.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File file = new File(dir, name);
						return (file.lastModified() >= yesterdayDateInMillis);	
					}
				});
				
				for(File month : months)				//Month directories or dated log files
                    {
						if(month.isDirectory())
						{
							File[] days = month.listFiles();									//Day directories
							for(File day : days)
							{
								if(day.isDirectory())
								{
									// Joins the year, month and day directory names with hyphens,
									// parses that as a date and normalises it to the start of that
									// day.
									long dateInMillis = StartEndTime.getDayStartTime(DateFormat.getTimeInMillisForUserDate(year.getName()+"-"+month.getName()+"-"+day.getName()));
									// Day directories other than today and yesterday are skipped
									// even when their month passed the modification filter.
									if((currentDateInMillis == dateInMillis) || (yesterdayDateInMillis == dateInMillis))
									{
										File[] hours = day.listFiles();									//Hour directories
										for(File hour : hours)
										{ 
											if(hour.isDirectory()) {
												File[] logFiles = hour.listFiles();							//Log files, log type is the name part before the first '_'
												for(File logFile : logFiles)
												{
												    // A name with no underscore keeps its whole name as
												    // the log type.
												    String logtype = logFile.getName().split("_")[0];
                                                    // The first file of a type creates its day map;
                                                    // later files add to that day's running total.
                                                    Map<Long, Long> daymap = logTypeSizeMap.get(logtype);
                                                    if (daymap == null) {
                                                        daymap = new HashMap<>();
                                                        daymap.put(dateInMillis, logFile.length());
                                                        logTypeSizeMap.put(logtype, daymap);
                                                    }
                                                    else {
                                                        Long size = daymap.get(dateInMillis);
                                                        if(size == null) {
                                                            daymap.put(dateInMillis, logFile.length());
                                                        }
                                                        else {
                                                            daymap.put(dateInMillis, (size + logFile.length()));
                                                        }
                                                    }
												}
												
											}
										}
									}
								}
							}
						}
						else if(month.isFile())
						{
							String logTypeName = year.getName(); //Only file names containing a yyyy-MM-dd date are added to map - Ex: web_access_log.2019-04-02.gz
					        Map<Long, Long> daymap = logTypeSizeMap.get(logTypeName);
					        String logFileName = month.getName();
					        // Greedy .+ picks the last date-shaped run that still has at least one
					        // character before and after it; a name that starts or ends with the
					        // date does not match, and the file is ignored.
					        Pattern pattern = Pattern.compile("^.+(?<date>\\d{4}-\\d{2}-\\d{2}).+$"); 
					        Matcher matcher = pattern.matcher(logFileName);
					        // Unlike the directory layout, these file dates are not checked
					        // against today or yesterday; only the modification filter limits
					        // them.
					        if (matcher.find()) {
					        	long dateInMillis = StartEndTime.getDayStartTime(DateFormat.getTimeInMillisForUserDate(matcher.group("date")));
					        	if (daymap == null) {
	                                daymap = new HashMap<>();
	                                daymap.put(dateInMillis, month.length());
	                                logTypeSizeMap.put(logTypeName, daymap);
	                            }
	                            else {
	                                Long size = daymap.get(dateInMillis);
	                                if(size == null) {
	                                    daymap.put(dateInMillis, month.length());
	                                }
	                                else {
	                                    daymap.put(dateInMillis, (size + month.length()));
	                                }
	                            }
					        }
						}
                    }
            }
        }
        return logTypeSizeMap;
	}
	
	/**
	 * Returns the last address found on any sub-interface of bond0, with the slash from
	 * InetAddress.toString replaced by a space. It returns null when there are none, or on any
	 * exception, including a missing bond0 for which getByName returns null.
	 */
	public String getVirtualIP()
	{
		try{
			String virtualip = null;
			Enumeration <NetworkInterface> networkInterface = NetworkInterface.getByName("bond0").getSubInterfaces();  
	        while(networkInterface.hasMoreElements())  
	        {  
	            Enumeration<InetAddress> inetAddresses = networkInterface.nextElement().getInetAddresses();  
	            while(inetAddresses.hasMoreElements())  
	            {  
	                virtualip = inetAddresses.nextElement().toString().replace('/', ' ');  
	            }  
	        } 
			return virtualip;
		}
		catch(Exception e){
			LOGGER.log(Level.INFO,"Exception in getting Virtual IP : {0}",e);
			return null;
		}
	}
	/**
	 * Posts the JSON text to the console endpoint; a null tuple, a non-200 code and any exception
	 * are all only logged, and the send is not retried within this run.
	 */
	public void sendRequest(JSONObject json)
	{
		try
		{
			String baseURL = MMLogConf.getConsoleUrl() + "/multimasterdetails.zl?"; //Console url + file/api name
			LOGGER.log(Level.INFO,"Sending MultiMaster Details to URL : {0} ",baseURL);
			String dataToBeSent = json.toString();
			Tuple<Integer, String> data = ConnectionUtil.dataFromPostUrl(baseURL,dataToBeSent,String.class,true);
			if(data == null)
			{
				LOGGER.log(Level.WARNING,"Not able to send to url:{0}.",baseURL);
				return;
			}
			int responseCode = data.t1();
			String message = data.t2();
			if(responseCode == 200)	
			{
				LOGGER.log(Level.FINE,"MultiMasterDetails Successfully sent to Console. Response Code : {0}, Response Message {1}",new Object[] {responseCode,message});
			}
			else
			{
				LOGGER.log(Level.INFO,"MultiMasterDetails not sent to Console. Error Code : {0}, Response Message {1}",new Object[] {responseCode,message});
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in sending request to Console : {0}", e ); 
		}
	}
	
	/**
	 * Looks for the interface named bond0, keeps only its site-local addresses and removes the
	 * local host's own address. It takes the remaining address as the virtual IP when exactly one
	 * is left. If no interface ends with one address, virtualIP stays null, the replace call
	 * throws and the catch returns null.
	 */
	public static String getVirtualIPFromNetworkInterfaces() {
		try
		{
		String virtualIP = null;    
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();  
		    for (NetworkInterface netint : Collections.list(nets)) {
		    	if(netint.getDisplayName().equals("bond0") || netint.getName().equals("bond0"))
		    	{
		        Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
			        // Collections.list gives a mutable ArrayList, which removeIf and remove below
			        // need.
			        List<InetAddress> inetList = Collections.list(inetAddresses);
			        //Remove addresses that are not site-local (private)
			        inetList.removeIf(inetAddress -> !inetAddress.isSiteLocalAddress());
			        inetList.remove(InetAddress.getLocalHost());
	        		if(inetList.size()==1) { //Since remaining IP is virtual IP
	        			virtualIP = inetList.get(0).toString();
	        			break;
	        		}
		    	}
		    }
		return virtualIP.replace('/', ' ');
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"Exception in getting Virtual IP : {0}",e);
			return null;
		}
	}
}
