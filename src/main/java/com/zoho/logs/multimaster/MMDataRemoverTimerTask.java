/*
 * Removes aged log files and dated folders under each file-writer directory named in the
 * multimaster logmanager.yaml, run as a TimerTask. getLogDir reads the directories and one cleanup
 * unit and time into static fields. run then fetches per-service day overrides from the console's
 * servicecleanupdays endpoint and adds directory names found on disk to the shared service list.
 * For every directory and service pair it calls cleanFlatDirectory, which goes by modification
 * time, and then cleanNonFlatDirectory, which handles year/month/day folder trees. All state is
 * static, so every instance shares it.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ConnectionUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes aged log data under every file writer directory from logmanager.yaml. Each subdirectory
 * there is treated as a service. run reads logDirList, which getInstance fills; while it could
 * not be read, run reads it again. getInstance must be called first.
 */
public class MMDataRemoverTimerTask extends TimerTask{
	
	public static final Logger LOGGER = Logger.getLogger(MMDataRemoverTimerTask.class.getName());
	/**
	 * Maps a service name to its own cleanup day count. When the request fails it is replaced by
	 * an empty object, so every service falls back to the global cutoff.
	 */
	private static JSONObject serviceSpecificCleanUp;
	/**
	 * Fetched from MultiMasterLogServer at each run and then extended in place with subdirectory
	 * names.
	 */
	private static List<String> serviceList;
	/**
	 * Null while logmanager.yaml could not be read. run reads it again in that case.
	 */
	private static List<String> logDirList;
	private static  List<String> logTypeList;
	/**
	 * Global cutoff, recomputed at each run from cleanupUnit and cleanupTime.
	 */
	private static long dateToBeRemovedInMillis;
	/**
	 * Together with cleanupTime, this is written by getLogDir and stays null or 0 until a file
	 * writer is found.
	 */
	private static String cleanupUnit=null;
	private static int cleanupTime=0;
	
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final String LOGMANAGER_CONF="../conf/multimaster/logmanager.yaml";
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MMDataRemoverTimerTask remover=null;
	
 
 	/**
 	 * Re-reads the configuration on every call, so logDirList is refreshed even when the instance
 	 * already exists.
 	 */
 	public static MMDataRemoverTimerTask getInstance()
 	{
		LOGGER.log(Level.INFO,"MMDataRemoverTimerTask Initializing...");
 		if(remover==null)
 		{
 			remover=new MMDataRemoverTimerTask();
 		}
		LOGGER.log(Level.INFO,"MMDataRemoverTimerTask instance is {0} ",remover);
		LOGGER.log(Level.INFO,"Reading log cleanup directories from logmanager.yaml file.");
		logDirList=getLogDir();
		LOGGER.log(Level.INFO,"Log Cleanup directories are :{0}",logDirList);
 		return remover;
 		
 	}
	/**
	 * Walks each logtype, then its keys that contain "writer", then those writers whose type
	 * contains "file", and collects each distinct dir. For example, ${user.home}/logs becomes the
	 * user.home property followed by /logs. It returns null when the configuration cannot be read,
	 * which run treats as "retry later". An empty list means no file writer was found.
	 */
	public static List<String> getLogDir()
	{
		List<String> logdir=new ArrayList<String>();
        Map logmanagerConfMap = null;
        String userhome=System.getProperty("user.home");
	    
	    LogManagerProperties logManagerProperties = new LogManagerProperties();
	    logManagerProperties.setLogManagerConfPath(LOGMANAGER_CONF);
	    
	    try {
		    LOGGER.log(Level.INFO,"Getting LogManager Conf Map.");
	        logmanagerConfMap = LogManagerUtil.getLogManagerConfMap("", logManagerProperties);
		    LOGGER.log(Level.INFO,"Obtained LogManager Conf Map is {0}",logmanagerConfMap);
	    } 
	    catch (Exception e)
	    {
	    	LOGGER.log(Level.INFO,"Exception while getting LogManager conf map and exception is {0}",e);
	    	return null;
	    }
	    // Each top-level value is cast to Map. A different YAML shape throws ClassCastException,
	    // which is not caught here.
	    for(Object logtypeObj:logmanagerConfMap.keySet())
		{
			String logtype=(String)logtypeObj;
			LOGGER.log(Level.INFO,"Iterating logtype:{0}",logtype);
			Map logtypeMap=(Map)logmanagerConfMap.get(logtype);
			for(Object writerObj:logtypeMap.keySet())
			{
				String writer=(String)writerObj;
				if(writer.contains("writer"))
				{
					Map writerMap=(Map)logtypeMap.get(writer);
					if(((String)writerMap.get("type")).contains("file"))
					{
						String dir=(String)writerMap.get("dir");
						dir=dir.replace("${user.home}", userhome);  
						// A repeated directory neither adds an entry nor overwrites the cleanup
						// settings.
						if(!logdir.contains(dir))
						{	//only one cleanup time and unit is kept, taken from the last added directory
							logdir.add(dir);
							// The YAML value must unbox as an Integer, or the cast throws.
							cleanupTime=(int)writerMap.get("cleanup_time");
							cleanupUnit=(String)writerMap.get("cleanup_unit");
							
							LOGGER.log(Level.INFO,"Adding dir:{0}",dir);
						}
					}
				}
			}
		}
		return logdir;
	}
	
	public void run()
	{
		LOGGER.log(Level.INFO,"Running cleanup task.");
		// Retry the read that getInstance could not complete.
		if(logDirList==null)
		{
			logDirList=getLogDir();
		}
		if(logDirList==null)
		{
			LOGGER.log(Level.INFO,"Log cleanup directories are not available, skipping cleanup.");
			return;
		}
		
		/*Query the Servicecleanupdays servlet*/
		try{
			String baseURL=MMLogConf.getConsoleUrl()+"/servicecleanupdays?appid="+MMLogConf.getZohoOrgID();
			LOGGER.log(Level.INFO,"GetIpAndPort BaseUrl is :: {0}",baseURL);
			// The response is taken from the second element of the pair returned by
			// dataFromGetUrl.
			serviceSpecificCleanUp = (JSONObject) ConnectionUtil.dataFromGetUrl(baseURL, JSONObject.class, true).t2();
        	LOGGER.log(Level.INFO,"json : {0}",serviceSpecificCleanUp);
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Exception obtaining serviceSpecificCleanUp JSON",e);
			serviceSpecificCleanUp=new JSONObject();
		}
		
		// Both lists are read fresh each run. Only serviceList is used for cleanup below;
		// logTypeList is only logged.
		serviceList=MultiMasterLogServer.getServiceList();
		logTypeList=MultiMasterLogServer.getLogTypeList();
		
		for(String logDir:logDirList)
		{	//Iterating log Directories mentioned in logmanager.yaml file
			File file=new File(logDir);	
			String[] files=file.list();
			// File.list returns null when the path is not a directory or cannot be read.
			if(files == null || files.length==0)
			{
				LOGGER.log(Level.INFO,"Empty files in {0} Directory",logDir);
			}
			else
			{
				for(String dir:files)
				{	//each sub directory is treated as a service
					// Names are merged across all directories. A service found under one directory
					// is later also checked under every other one, where the missing folders are
					// only logged or skipped.
					if(!serviceList.contains(dir))
					{
						serviceList.add(dir);
					}
				}
			}	
		}
		
		// Uses the unit and time from the last writer that getLogDir added.
		dateToBeRemovedInMillis=LogManagerUtil.getDateToBeCleanup(cleanupUnit,cleanupTime);
		
		LOGGER.log(Level.INFO,"Service list:{0}",serviceList);
		LOGGER.log(Level.INFO,"Log Type list:{0}",logTypeList);
		LOGGER.log(Level.INFO,"Log Directory list:{0}",logDirList);
		LOGGER.log(Level.INFO,"Date to be removed:{0}",new java.util.Date(dateToBeRemovedInMillis));
		// Non-flat cleanup compares against the start of the cutoff day, while flat cleanup below
		// uses the raw cutoff instant.
		long cleanupDateStartTimeInMillis=StartEndTime.getDayStartTime(dateToBeRemovedInMillis);
		LOGGER.log(Level.INFO,"Removing old logs.");
		for(String logDir:logDirList)
		{
			LOGGER.log(Level.INFO,"Removing logs for directory:{0}.",logDir);
			for(String serviceName:serviceList)
			{
				LOGGER.log(Level.INFO,"Removing logs for service:{0}.",serviceName);
				// The trailing slash is needed because cleanNonFlatDirectory appends year and
				// month parts directly to this path.
				String dir=logDir+"/"+serviceName+"/";
				/*startof flat structure*/
				cleanFlatDirectory(dir,dateToBeRemovedInMillis);
				/*end of flat structure*/

				try{
				/*Start of non flat structure*/
				if(serviceSpecificCleanUp.has(serviceName)){
					// If the value is not an int, getInt throws. The catch below then skips only
					// this service's non-flat cleanup.
					int day=serviceSpecificCleanUp.getInt(serviceName);
					LOGGER.log(Level.INFO,"Service Specific cleanup for {0} with day {1}.",new Object[]{serviceName,day});
					// The cutoff comes from the service's own day count instead of the global unit
					// and time.
					long cleanupDateStartTimeInMillis_specific=StartEndTime.getDayStartTimeGivenDaysBefore(day);
					cleanNonFlatDirectory(dir,cleanupDateStartTimeInMillis_specific);

				}
				else
				{
					cleanNonFlatDirectory(dir,cleanupDateStartTimeInMillis);

				}
				}catch(Exception e){
				LOGGER.log(Level.INFO,"Exception while running cleanup in directory {0} and exception is {1}",new Object[]{dir,e});
				}

				/*End of non flat structure*/
				LOGGER.log(Level.INFO,"Removed logs for service:{0}.",serviceName);
			}
			LOGGER.log(Level.INFO,"Removed logs for directory:{0}.",logDir);
		}
		LOGGER.log(Level.INFO,"Removed old logs.");
		LOGGER.log(Level.INFO,"MultimasterDataRemover thread with name {0} quiting.. ",Thread.currentThread().getName());
	}
	
 	
 	/**
 	 * Returns the direct children of the directory, minus those with numeric names such as 12 or
 	 * -3.5. Those numeric names match the year folders that cleanNonFlatDirectory handles. It
 	 * returns null for a null, non-directory or empty path, which cleanFlatDirectory reports as a
 	 * failed cleanup.
 	 */
 	public static List<File> getLogTypeList(File directory)
	{
		if(directory==null)
		{
			LOGGER.log(Level.INFO,"File directory is empty");
			return null;
		}
		if(!directory.isDirectory())
		{
			LOGGER.log(Level.INFO,"File isn't directory : {0}",directory.getName());
			return null;
		}
		File[] listFiles=directory.listFiles();
		if(listFiles==null || listFiles.length==0)
		{
			LOGGER.log(Level.INFO,"Empty Files in {0}",directory.getName());
			return null;
		}
		else
		{
			// The children are copied into an ArrayList because the list from Arrays.asList is
			// fixed-size and its iterator cannot remove entries.
			List<File> files = new ArrayList<File>(Arrays.asList(listFiles));
			Iterator<File> iterator=files.iterator();
			while(iterator.hasNext())
			{
				File currentFile=iterator.next();
				LOGGER.log(Level.INFO,"LogTypeList : {0}",currentFile.getName());
				if(currentFile.getName().matches("-?\\d+(\\.\\d+)?"))  //Service Name shouldn't be number(eg:12,23)
				{
					iterator.remove();
				}
			}
			return files;
		}
	}
 	
 	/**
 	 * For each non-numeric child of the service folder, deletes the files that
 	 * IOUtil.filterFilesLastModifiedTime selects against the cutoff.
 	 */
 	public static void cleanFlatDirectory(String dir,long cleanupDateStartTimeInMillis)
	{
		List<File> logTypeList=getLogTypeList(new File(dir));
		if(logTypeList!=null)
		{
			LOGGER.log(Level.INFO,"LogTypeList of the service {0} is {1}",new Object[]{dir,logTypeList});
			for(File dirToCheck : logTypeList)
			{
				LOGGER.log(Level.INFO,"Directory to check is {0}",dirToCheck);
				if(dirToCheck.exists())
				{
					LOGGER.log(Level.INFO,"Removing files older than {0} ..",new java.util.Date(cleanupDateStartTimeInMillis));
					File[] filesOldThanCleanupDate = IOUtil.filterFilesLastModifiedTime(dirToCheck, cleanupDateStartTimeInMillis);
					IOUtil.deleteFiles(filesOldThanCleanupDate);
					LOGGER.log(Level.INFO,"Removed files older than {0} ..",new java.util.Date(cleanupDateStartTimeInMillis));			
				}
			}
		}
		else
		{
			LOGGER.log(Level.INFO,"Failed to cleanup File directory is  {0}",dir);
		}

	}
 	
 	/**
 	 * Cleans a dir/yyyy/MM tree in three passes, from day folders up to year folders. For a cutoff
 	 * on day 15 of month 5 of year Y, it removes entries below 15 in Y/05, months below 4 in Y,
 	 * and years below Y-1. The previous month and previous year are therefore kept.
 	 */
 	public static void cleanNonFlatDirectory(String dir,long cleanupDateStartTimeInMillis) throws Exception
	{
		File dirToCheck;
		String monthAsSlash;
		long monthago=DateUtil.getPreviousMonthInMillis(cleanupDateStartTimeInMillis);
		long yearago=DateUtil.getPreviousYearInMillis(cleanupDateStartTimeInMillis);
		
		// The day, month and year are read by formatting the instant and parsing the digits back
		// to int.
		int dayOnly=Integer.parseInt(DateFormat.dd.format(cleanupDateStartTimeInMillis));
		int monthOnly=Integer.parseInt(DateFormat.MM.format(cleanupDateStartTimeInMillis));
		int prevMonthOnly=Integer.parseInt(DateFormat.MM.format(monthago));
		int prevYearOnly=Integer.parseInt(DateFormat.yyyy.format(yearago));
		// The cutoff's year is taken as one more than the previous-year value.
		int yearOnly=prevYearOnly+1;
		
		monthAsSlash=DateFormat.yyyy_slash_MM.format(cleanupDateStartTimeInMillis);
		int numToRemove=dayOnly;
		dirToCheck=new File(dir+monthAsSlash);
		//deleting the older days
		if(dirToCheck.exists())
		{
			LOGGER.log(Level.INFO,"Removing directory which are less than {0} in directory:{1}.",new Object[]{numToRemove,dirToCheck});
			IOUtil.deleteDirLessthanGivenNum(dirToCheck,numToRemove);
			LOGGER.log(Level.INFO,"Removed logs which are less than {0} in directory:{1}.",new Object[]{numToRemove,
					dirToCheck});
		}
		
		//deleting the older months in the current year if month is present
		numToRemove=prevMonthOnly;
		dirToCheck=new File(dir+yearOnly);		
		
		// When the cutoff is in month 1, the previous month is 12 and this pass is skipped, so no
		// months are removed across a year boundary.
		if(monthOnly > prevMonthOnly && dirToCheck.exists())
		{
			LOGGER.log(Level.INFO,"Removing directory which are less than {0} in directory:{1}.",new Object[]{numToRemove,dirToCheck});
			IOUtil.deleteDirLessthanGivenNum(dirToCheck,numToRemove);
			LOGGER.log(Level.INFO,"Removed directory which are less than {0} in directory:{1}.",new Object[]{numToRemove,
					dirToCheck});
		}
			
		//deleting the older years
		numToRemove=prevYearOnly;
		// Year folders sit directly under the service folder.
		dirToCheck=new File(dir);
		
		if(dirToCheck.exists()) 
		{
			LOGGER.log(Level.INFO,"Removing directory which are less than {0} in directory:{1}.",new Object[]{numToRemove,dirToCheck});
			IOUtil.deleteDirLessthanGivenNum(dirToCheck,numToRemove);
			LOGGER.log(Level.INFO,"Removed directory which are less than {0} in directory:{1}.",new Object[]{numToRemove,
					dirToCheck});
		}

	}
 	
 	
}
