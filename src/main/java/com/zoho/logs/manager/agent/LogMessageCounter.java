/*
 * Tracks a count of log messages for one source line, identified by class name and line number.
 * Its static methods decide which lines to throttle for a service and log type. They read the
 * EWMASentThrottler for that pair and compare its per-minute rate with the configured threshold.
 * When the rate is over, they repeatedly take the highest-rate line from the throttler's per-line
 * cache, add it to the throttler's drop map and evict it, until the excess is covered. destroyMap
 * empties that per-line cache.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMessageCounter extends Counter
{
	private static final Logger LOGGER = Logger.getLogger(LogMessageCounter.class.getName());

	private final String service;
	private final String className;
	private final int lineNo;

	public LogMessageCounter(String serviceName, String logtype, String className, int lineNo)
	{
		service = serviceName;
		this.className = className;
		this.lineNo = lineNo;
	}

	
	/**
	 * Chooses lines to drop so that the log type's sent rate falls back under its threshold; the
	 * results are kept in the throttler's drop map.
	 */
	public static void setThrottlingEngagedForLines(String serviceName, String logType)
	{
		try {
			EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(serviceName, logType);
			
			// Rate in excess of the threshold; for example, 1000 per minute against a threshold of
			// 600 gives 400. Below the threshold this is negative, so the branch is still entered
			// but the loop below does no work.
			double diffrate = EWMASentThrottler.convertRate(TimeUnit.MINUTES, sentThrottler.rate) - AgentConf.getThresholdForThrottling(serviceName, logType);
			double currentRate = EWMASentThrottler.convertRate(TimeUnit.MINUTES, sentThrottler.rate);
			double totalrate = calulateTotalRate(sentThrottler);
			
			if(totalrate > diffrate) {
				double lineRate;
				// Incremented for each dropped line so that drop-map entries get distinct, ordered
				// timestamps.
				long lastEngagedTime = DateUtil.getCurrentTimeMillis();
				
				// Drop the highest-rate lines until the excess rate is covered
				while(diffrate > 0) {
					double topRate = 0;
					ClassNameLineNo maxRateLine = null;
					
					// Full scan for the single highest-rate line. The strict > keeps the first of
					// equal rates and never selects a line whose rate is 0.
					for(ClassNameLineNo serviceClassNameLineNokey  :  sentThrottler.classNameLinenoVsThrottler.asMap().keySet())
					{
						lineRate = calculateRate(sentThrottler.classNameLinenoVsThrottler.get(serviceClassNameLineNokey).getCount(), serviceName);
						if(lineRate>topRate) {
							topRate = lineRate;
							maxRateLine = serviceClassNameLineNokey;
						}
			        }
					// maxRateLine stays null when the cache is empty or every line rates 0;
					// breaking here stops an endless loop, because diffrate would never shrink.
					if(maxRateLine != null)
					{
						LogMessageCounter throttlerForLine =  sentThrottler.classNameLinenoVsThrottler.get(maxRateLine);
						diffrate = diffrate - topRate;
						sentThrottler.dropMap.put(maxRateLine, sentThrottler.new dropMapAttributes(null, null, lastEngagedTime++,false ,topRate ,currentRate ));
						LOGGER.log(Level.INFO, "Throttling engaged for line {0} in class {1} for logtype {2} in service {3}", new Object[] { maxRateLine.getLineNo(), maxRateLine.getClassName(), logType, serviceName });
						// Evicting the chosen line lets the next pass find the next-highest one.
						sentThrottler.classNameLinenoVsThrottler.invalidate(maxRateLine);
					}
					else
					{
						break;
					}
				}
				LOGGER.log(Level.INFO, "Messages to be dropped for logtype  {0} in service  {1} are {2}", new Object[] { logType, serviceName, sentThrottler.dropMap});
			} else {
				LOGGER.log(Level.INFO, "Messages are not dropped since total rate {0} is less than diff rate {1} for logtype {2} in service {3}", new Object[] {totalrate,diffrate, logType, serviceName});
			}
		}
		catch(Exception e)
		{
			// Any failure, including one from a cache lookup, is logged and swallowed, so no lines
			// are dropped on that call.
			LOGGER.log(Level.WARNING, "Unable to get line from Cache for logtype " + logType + " in service " + serviceName, e);
		}

	}
	
	/**
	 * Sums the same per-line rate the selection loop uses, over every line currently cached.
	 */
	private static double calulateTotalRate(EWMASentThrottler sentThrottler) throws Exception {
		
		double totalRate = 0;
		double lineRate;
		
		for(ClassNameLineNo serviceClassNameLineNokey  :  sentThrottler.classNameLinenoVsThrottler.asMap().keySet())
		{
			lineRate = calculateRate(sentThrottler.classNameLinenoVsThrottler.get(serviceClassNameLineNokey).getCount(), sentThrottler.getService());
			
			totalRate = totalRate + lineRate;
			
        }
		
		return totalRate;
		
	}


	private static double calculateRate(long count, String serviceName) {

		// count / 5L is long division done before widening to double, so a count of 12 gives 2.0.
		double rate = ( count / 5L );
		// For the service "throttlingAT" the rate is then multiplied by 60, so 2.0 becomes 120.0.
		if(serviceName.equals("throttlingAT"))
		{
			rate = convertRate(TimeUnit.MINUTES, rate);
		}
		return rate;
		
	}
	
	
	private static double convertRate(TimeUnit rateUnit,double convertrate) {
	       // Multiplies by the number of seconds in one rateUnit; for MINUTES that is 60.
	       double rate = convertrate * (double) rateUnit.toSeconds(1L);
	       return rate;
	}
	
	/**
	 * Logs the line's current rate and its threshold, either as enabled or as disabled.
	 */
	private void setThrottlingEngaged(String serviceName, String logType, boolean isThrottlingEngaged){
		if(isThrottlingEngaged){
			LOGGER.log(Level.INFO, "Throttling Enabled For Line {0} {1} for logtype{2} in service {3} : Rate {4} Threshold {5}", new Object[] { className, lineNo, logType, serviceName, calculateRate(getCount(), serviceName), AgentConf.getThresholdForThrottling(serviceName, logType) });
		}
		else{
			LOGGER.log(Level.INFO, "Throttling Disabled For Line {0} {1} for logtype {2} in service {3} : Rate {4} Threshold {5}", new Object[] { className, lineNo, logType, serviceName, calculateRate(getCount(), serviceName), AgentConf.getThresholdForThrottling(serviceName, logType) });
		}
		
	}

	public static void destroyMap(EWMASentThrottler sentThrottler)
	{
		// Empties the per-line cache, so calulateTotalRate sees no lines until new counters are
		// added.
		sentThrottler.classNameLinenoVsThrottler.invalidateAll();
		LOGGER.log(Level.INFO, "Cache Cleared for logType {0} in service {1}",  new Object[] { sentThrottler.getLogType(),sentThrottler.getService() });
	}
}
