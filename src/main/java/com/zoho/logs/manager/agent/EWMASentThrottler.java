package com.zoho.logs.manager.agent;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * EWMASentThrottler calculates the exponentially weighted moving average of the sentRate for a particular logtype and service
 * and finds the lines whose messages are to be dropped when the sent rate is above the throttling threshold
 *
 *
 */
public class EWMASentThrottler extends EWMAThrottler{

	/**
	 * Registry of sent throttlers keyed by service and logtype. The constructor registers every
	 * new instance here, so a second throttler for the same pair replaces the first in lookups.
	 */
	public static Map<ServiceLogType, EWMASentThrottler> sentRateMap = new ConcurrentHashMap<>();
	
	/**
	 * One thread is shared by the drop-map tasks of every throttler, so a slow run for one logtype
	 * delays the runs for all the others.
	 */
	public static ScheduledExecutorService executorToFindTopRateMessage = Executors.newSingleThreadScheduledExecutor();
	
	private static final Logger LOGGER = Logger.getLogger(EWMASentThrottler.class.getName());
	
	public Map<ClassNameLineNo,dropMapAttributes> dropMap =new ConcurrentHashMap<>();
	
	/**
	 * Per-line counts sampled over one intervalTime. A line's rate is its count divided by
	 * intervalTime in minutes. Invalidating a key drops its count, and the next get starts a fresh
	 * Counter at zero.
	 */
	public LoadingCache<ClassNameLineNo,Counter> classNameLinenoVsCounter =  CacheManager.createCache(
			CacheManager.formName(EWMASentThrottler.class,"classNameLinenoVsCounter"), 20000L,100,new CacheLoader<ClassNameLineNo,Counter>() {
				
				@Override
				public Counter load(ClassNameLineNo s) {
					Counter lineCounter = new Counter();
					return lineCounter;
				}
				
			});
	
	
	/**
	 * 300000 ms is 5 minutes. It is both the recalculation period and the divisor for line rates:
	 * a count of 600 over it gives 120 per minute.
	 */
	private long intervalTime = 300000L; //in milliseconds
	
	private long lastRunTime = -1L;
	
	public  AtomicBoolean isSampleMapNeedToBePopulated = new AtomicBoolean(true);
	
	public  AtomicBoolean stopExecutorForDropMap = new AtomicBoolean(false); 
	
	public Set<ClassNameLineNo> valuesToBeUpdatedInDB;
	
	public boolean isThrottlerInitialized;
	
	ScheduledFuture<?> futureForSentLog = null;
	
	public ScheduledFuture<?> futureForDropMap = null;
	
	/**
	 * dropMapAttributes contains the attributes of the messages that are to be dropped
	 *
	 */
	public class dropMapAttributes
	{
		private String methodName;
		
		private String sampleMessage;
		
		private long lastengagedtime;
		
		public boolean isValuesPresent;
		
		private double lineRate;
		
		private double sentRate;
		
		private double generatedRate;
		
		public dropMapAttributes(String methodName,String message,long lastThrottlingEngagedTime, boolean isValuesPresent, double recordRate , double sentRate, double generatedRate)
		{
			this.methodName = methodName;
			this.sampleMessage = message;
			this.setLastengagedtime(lastThrottlingEngagedTime);
			this.isValuesPresent = isValuesPresent;
			this.lineRate = recordRate;
			this.sentRate = sentRate;
			this.generatedRate = generatedRate;
		}

		public String getMethodName() {
			return methodName;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public double getGeneratedMessageRate() {
			return generatedRate;
		}

		public void setGeneratedMessageRate(double generatedRate) {
			this.generatedRate = generatedRate;
		}

		public String getSampleMessage() {
			return sampleMessage;
		}

		public void setSampleMessage(String sampleMessage) {
			this.sampleMessage = sampleMessage;
		}

		public long getLastengagedtime() {
			return lastengagedtime;
		}

		public void setLastengagedtime(long lastengagedtime) {
			this.lastengagedtime = lastengagedtime;
		}

		public double getLineRate() {
			return lineRate;
		}

		public double getSentMessageRate() {
			return sentRate;
		}

		public void setSentMessageRate(double sentRate) {
			this.sentRate = sentRate;
		}
	}
	
	public static EWMASentThrottler fiveMinuteEWMAThrottler(String service,String logType) {
        // Ticks every 5 seconds, which matches the base INTERVAL used to derive M5_ALPHA.
        return new EWMASentThrottler(M5_ALPHA, 5L, TimeUnit.SECONDS,service,logType);
	}
	
	/**
	 * Creates new EWMASentThrottler for messageType logs with the given alpha and interval.
	 * 
	 * @param alpha the smoothing constant
	 * @param interval the interval at which {@link #tick()} is called 
	 * @param intervalUnit the time unit of the tick interval
	 * @param serviceName service for which throttler is needed
	 * @param logType logType for which throttler is needed
	 */
	public EWMASentThrottler(double alpha, long interval, TimeUnit intervalUnit,String serviceName,String logType) {
		super(alpha,interval,intervalUnit,serviceName,logType);
        // The instance is registered before its tick task is scheduled, so getSentThrottler can
        // find it from the first tick on.
        sentRateMap.put(new ServiceLogType(serviceName, logType), this);
        valuesToBeUpdatedInDB = ConcurrentHashMap.newKeySet();
        scheduler(interval, intervalUnit);
        LOGGER.log(Level.INFO, "EWMAThrottler for throttled message is created for logtype {0} in service {1} ", new Object[] { logType, serviceName} );
        isThrottlerInitialized = true;
    }
	
	/**
	 * Creates and initializes the scheduler which updates the throttler rate every interval seconds
	 * 
	 * @param interval the interval at which {@link #tick()} is called
	 */
    public void scheduler(long interval)
    {
        scheduler(interval, TimeUnit.SECONDS);
    }

    private void scheduler(long interval, TimeUnit unit)
    {
        
            // The first tick runs after one full interval, on the executor shared by all
            // EWMAThrottlers.
            futureForSentLog = executor.scheduleAtFixedRate(() -> {
            		this.tick();
            		
			}, interval, interval, unit);
            
        
    	}
    
	/**
	 * Picks the lines with the highest rates from the sample cache and adds them to the drop map
	 * until the sent rate exceeding the throttling threshold is covered
	 */
    
    public void populateDropMap()
    {
    	try
    	{
	        EWMALogThrottler logThrottler = EWMALogThrottler.getThrottler(service, logtype);
	        
	        EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(service, logtype);
	        
	        double generatedMessageRate =  logThrottler.rate(TimeUnit.MINUTES);
	        double sentMessageRate =  sentThrottler.rate(TimeUnit.MINUTES);
	        
	        double totalrate = calulateTotalRate();
	        
	        double diffrate = sentMessageRate - AgentConf.getThresholdForThrottling(service, logtype);
	        
	        // If the sent throttler ticked after the log throttler, its previous rate is used so
	        // that both rates refer to the same tick. The current rate is used again if that
	        // previous rate is below the threshold. diffrate keeps the value computed above.
	        if(logThrottler.lastUpdatedTime < sentThrottler.lastUpdatedTime)
	        {
	        		sentMessageRate = EWMASentThrottler.convertRate(TimeUnit.MINUTES, sentThrottler.previousRate);
	        		if(AgentConf.getThresholdForThrottling(service, logtype) > sentMessageRate)
	        		{
	        			sentMessageRate = sentThrottler.rate(TimeUnit.MINUTES);
	        		}
	        }
	        
	        // Engage only if the sampled lines together can cover the excess. Example: sent
	        // 1000/min with threshold 800 gives diffrate 200, so a total of 250 engages
	        // throttling.
	        if(totalrate > diffrate)
	        {
	        	long lastEngagedTime = DateUtil.getCurrentTimeMillis();
		        // Each pass takes the highest-rate remaining line, subtracts its rate and
		        // invalidates it, so the next pass finds the next highest.
		        while(diffrate > 0)
		        {
		        	double topRate = 0.0;
		        	ClassNameLineNo maxRateLine = null;
		        	for(ClassNameLineNo serviceClassNameLineNokey : sentThrottler.classNameLinenoVsCounter.asMap().keySet())
		        	{
		        		// Example: a count of 600 over 5 minutes gives 600 / 5.0 = 120 per minute.
		        		double lineRate = classNameLinenoVsCounter.get(serviceClassNameLineNokey).getCount()/(intervalTime/1000.00/60.00);
	        			if(lineRate > topRate)
	        			{
	        				topRate = lineRate;
	        				maxRateLine = serviceClassNameLineNokey;
	        			}
		        	}
		        	if(maxRateLine != null)
		        	{
		        		Counter throttlerForLine = sentThrottler.classNameLinenoVsCounter.get(maxRateLine);
		        		diffrate -= topRate;
		        		/*
		        		 * Each line gets a distinct engaged time by incrementing it
		        		 */
		        		sentThrottler.dropMap.put(maxRateLine, sentThrottler.new dropMapAttributes(null, null, lastEngagedTime++, false, topRate, sentMessageRate, generatedMessageRate));
		        		LOGGER.log(Level.INFO, "Throttling engaged for line {0} in class {1} for logtype {2} in service {3}", new Object[] { maxRateLine.getLineNo(), maxRateLine.getClassName(), logtype, service } );
		        		sentThrottler.classNameLinenoVsCounter.invalidate(maxRateLine); // invalidating the line from cache which has higher rate
		        		
		        	}
		        	else
		        	{
		        		break;
		        	}
		        }
		        LOGGER.log(Level.INFO, "Messages to be dropped for logtype  {0} in service  {1} are {2}", new Object[] { logtype, service, sentThrottler.dropMap } );
	        }
	        else
	        {
	        	LOGGER.log(Level.INFO, "Messages are not dropped since total rate {0} is less than diff rate {1} for logtype {2} in service {3}", new Object[] { totalrate, diffrate, logtype, service } );
	        }
    	}
    	catch(Exception e)
    	{
    		// Any failure ends this run. Lines already put in dropMap stay there.
    		LOGGER.log(Level.WARNING, "Unable to populate drop map for logtype " + logtype + " in service " + service, e);
    	}
    }
    
	/**
	 * Schedules a task every 5 seconds that updates the throttled lines info and, once the
	 * interval time has elapsed, recalculates the top rate lines. The task is cancelled when
	 * throttling is no longer engaged or it is stopped
	 */
	
	protected void schedulerToFindTopRateLine() 
	{
		// Seeded with the current time, so the first recalculation waits a full intervalTime.
		lastRunTime = DateUtil.getCurrentTimeMillis(); 
	  	futureForDropMap = executorToFindTopRateMessage.scheduleAtFixedRate(() -> {
	  		LOGGER.log(Level.FINE, "Thread with id {0} is running for logtype {1} in service {2}", new Object[] { Thread.currentThread().getId(), logtype, service } );
	  		/*
	  		 * checking isThrottlingEngaged if throttlingEngagedStatus goes to false we can stop the schedular
	  		 */
			if(!stopExecutorForDropMap.get() && EWMALogThrottler.getThrottler(service, logtype).isThrottlingEngaged())
			{
				updateThrottledLinesInfo();
				if(lastRunTime+intervalTime < DateUtil.getCurrentTimeMillis()) // checking if the interval time elapsed to recalculate top rate line 
				{
					throttleTopRateLines();
					lastRunTime = DateUtil.getCurrentTimeMillis();
				}
			}
			else
			{
				// Once throttling disengages or a stop is requested, the task cancels its own
				// future and no further runs occur.
				futureForDropMap.cancel(true);
			}
	  			
		}, 5, 5, TimeUnit.SECONDS);
	  }
	
	private void throttleTopRateLines()
	{
		if(AgentConf.getThresholdForThrottling(service, logtype) < this.rate(TimeUnit.MINUTES))
		{
			// This alternates on successive intervals while above threshold. With the flag false,
			// it sets the flag so the cache fills for one interval. With the flag true, it builds
			// the drop map from that sample and clears it. The flag starts true, so the first pass
			// uses whatever was counted since creation.
			if(isSampleMapNeedToBePopulated.get())
			{
				isSampleMapNeedToBePopulated.set(false);
				populateDropMap();
				destroySampleMap();
			}
			else
			{
				isSampleMapNeedToBePopulated.set(true);
				LOGGER.log(Level.INFO, "Creating cache for sample for logtype {0} in service {1}", new Object[] { logtype, service } );
			}
		}
		else if(isSampleMapNeedToBePopulated.get())
		{
			// Below threshold, a pending sample is discarded so stale counts are never used later.
			destroySampleMap();
			isSampleMapNeedToBePopulated.set(false);
		}
	}
	
	private void destroySampleMap()
	{
		classNameLinenoVsCounter.invalidateAll();
		LOGGER.log(Level.INFO, "Cache Cleared for logType {0} in service {1}", new Object[] { logtype, service } );
	}
	/**
	 * Sends the pending throttled lines from the drop map to the throttling history
	 * 
	 */
	 

	 public void updateThrottledLinesInfo()
	 {
		 // Each pending key is expected to have a dropMap entry, because its attributes are read
		 // from dropMap directly.
		 if(!valuesToBeUpdatedInDB.isEmpty()) // only when there are pending lines to be updated
		 {
			// -1 means no value seen yet. The history receives the maximum sent and generated
			// rates across this batch.
			double generatedMaxRate = -1,sentMaxRate = -1;
			JSONArray jsonArray=new JSONArray();	
			Iterator<ClassNameLineNo> iterator = valuesToBeUpdatedInDB.iterator();
			while(iterator.hasNext()) 
			{
				ClassNameLineNo key = iterator.next();
				JSONObject jsonObject=new JSONObject();
	      		jsonObject.put("className", key.getClassName());
		      	jsonObject.put("lineNo", key.getLineNo());
		      	jsonObject.put("methodName", dropMap.get(key).getMethodName());
		      	jsonObject.put("message", dropMap.get(key).getSampleMessage());
		      	jsonObject.put("time", dropMap.get(key).getLastengagedtime());
		      	if(sentMaxRate < dropMap.get(key).getSentMessageRate())
		      		sentMaxRate = dropMap.get(key).getSentMessageRate();
		      	if(generatedMaxRate < dropMap.get(key).getGeneratedMessageRate())
		      		generatedMaxRate = dropMap.get(key).getGeneratedMessageRate();
		      	jsonObject.put("lineRate", dropMap.get(key).getLineRate());
		      	jsonArray.put(jsonObject);
		      	// Keys are removed as they are sent, so the next run only reports lines added
		      	// since this one.
		      	iterator.remove();
			}
			EWMALogThrottler.updateThrottlingHistory(jsonArray, AgentConf.getIpAddress(), AgentConf.getAccount(), this.getService(), this.getLogType(), true, sentMaxRate, generatedMaxRate);
		 }
	 }
	 
	/**
     * Returns the EWMASentThrottler for the specified service & logtype
     * @param service the given service name
     * @param logType the given logtype name
     * 
     * @return EWMASentThrottler for the specified service & logtype
     */
	 
	public static EWMASentThrottler getSentThrottler(String service,String logType) 
	{
		// Returns null when no throttler was created for this service and logtype.
		return sentRateMap.get(new ServiceLogType(service, logType));
	}
	
	/**
     * Returns the given rate converted to the given {@code rateUnit}.
     * 
     * @param rateUnit the unit of the rate
     * @param convertrate the rate per nanosecond
     * @return the rate in the given {@code rateUnit}
     */
	 
	public static double convertRate(TimeUnit rateUnit,double convertrate) 
	{
        // Per-nanosecond rate times nanoseconds per unit. Example: 2e-9 per ns times 6e10 ns per
        // minute gives 120 per minute.
        final double rate = convertrate * (double) rateUnit.toNanos(1);
        
        return rate;
	}
	
	/**
     *  Calculates the total rate for the classNameLinenoVsCounter of the current SentThrottler
     * 
     * @return total rate for the current SentThrottler 
     */
	 
private double calulateTotalRate() throws Exception
{
	double totalRate = 0.0;
	// An empty cache gives 0, so populateDropMap then engages nothing.
	for(ClassNameLineNo serviceClassNameLineNokey : classNameLinenoVsCounter.asMap().keySet())
	{
		double lineRate = classNameLinenoVsCounter.get(serviceClassNameLineNokey).getCount()/(intervalTime/1000.00/60.00);
		totalRate += lineRate;
	}
	return totalRate;
}

public void setIntervalTime(long time)
{
	this.intervalTime = time;
}

}
