/*
 * Tracks, for each service and log type, the rate of generated log messages as an exponentially
 * weighted moving average and decides when throttling turns on. Each new instance registers itself
 * in throttlerMap, cancels the task of any instance it replaces, and starts a fixed-rate task.
 * Once AgentConf enables throttling for the pair and 300000 ms have passed since initializedTime,
 * that task engages throttling whenever the per-minute rate is above the threshold. Engaging
 * starts a sent-message throttler if none exists. Disengaging reports that throttler's dropped
 * lines to the console, then stops and clears it.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.http.AgentConnectionUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EWMALogThrottler extends EWMAThrottler {

	private static final Logger LOGGER = Logger.getLogger(EWMALogThrottler.class.getName());
	/**
	 * One live throttler per pair: the most recently constructed instance replaces the earlier
	 * one.
	 */
	protected static Map<ServiceLogType,EWMALogThrottler> throttlerMap = new ConcurrentHashMap<>();
	private long initializedTime;
	/**
	 * Written by the scheduled task and read from other threads through isThrottlingEngaged.
	 */
	volatile boolean isThrottlingEngaged = false;
	private ScheduledFuture<?> futureForAppLog;


	/**
	 * Uses the superclass's M5_ALPHA and ticks every 5 seconds.
	 */
	public static EWMALogThrottler fiveMinuteEWMAThrottler(String service, String logType) {
		return new EWMALogThrottler(M5_ALPHA, 5,TimeUnit.SECONDS, service, logType);
	}

	public EWMALogThrottler(double alpha, long interval, TimeUnit intervalUnit, String serviceName, String logType) {
		super(alpha,interval,intervalUnit, serviceName, logType);
		this.initializedTime = DateUtil.getCurrentTimeMillis();
		// The task is scheduled before the instance is registered, and its first tick runs one
		// interval later.
		scheduler(interval, intervalUnit);
		EWMALogThrottler previous = throttlerMap.put(new ServiceLogType(serviceName, logType), this);
		// cancel(false) lets a tick that is already running finish, and the identity check stops
		// an instance from cancelling itself.
		if (previous != null && previous != this && previous.futureForAppLog != null) {
			previous.futureForAppLog.cancel(false);
		}
	}

	public static  EWMALogThrottler getThrottler(String service, String logType){
		return throttlerMap.get(new ServiceLogType(service, logType));
	}


	public boolean isThrottlingThresholdReached() {
		// Strictly greater: with a threshold of 1000 and a rate of 1200 per minute, throttling
		// engages, but at exactly 1000 it does not.
		return AgentConf.getThresholdForThrottling(service, logtype) < rate(TimeUnit.MINUTES);
	}

	/**
	 * The interval is always taken in seconds, and futureForAppLog then refers to the new task.
	 */
	public void scheduler(long interval) {
		scheduler(interval, TimeUnit.SECONDS);
	}

	private void scheduler(long interval, TimeUnit unit) {
		futureForAppLog = executor.scheduleAtFixedRate(() -> {
					tick();
					LOGGER.log(Level.FINE, "Thread with id {0} is running for logtype {1} in service {2}", new Object[]{Thread.currentThread().getId(), logtype, service});
					// During the 300000 ms warm-up, or while throttling is disabled for the pair,
					// an engaged throttler is released. setInitializedTime moves the start of the
					// warm-up.
					if (AgentConf.isThrottlingEnabled(service, logtype) && initializedTime + 300000 < DateUtil.getCurrentTimeMillis()) {
						setThrottlingEngaged(isThrottlingThresholdReached());
					} else {
						if (isThrottlingEngaged) {
							setThrottlingEngaged(false);
						}
					}},interval, interval, unit);
	}


	public void setThrottlingEngaged(boolean isThrottlingEngaged) {
		// Returns when the state is unchanged, so the logging, reporting and cleanup happen only
		// on a real transition.
		if (this.isThrottlingEngaged == isThrottlingEngaged) {
			return;
		}
		if (isThrottlingEngaged) {
			this.isThrottlingEngaged = true;
			LOGGER.log(Level.INFO, "Throttling Enabled for generated mesages for logtype  {0} in service {1} : Rate {2} Threshold {3}", new Object[]{logtype, service, rate(TimeUnit.MINUTES), AgentConf.getThresholdForThrottling(service, logtype)});
			EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(service, logtype);
			// An existing sent throttler is reused. A new one is created and starts its top-line
			// scan only when none is found.
			if(sentThrottler == null){
				EWMASentThrottler sentThrottlerObject = EWMASentThrottler.fiveMinuteEWMAThrottler(service, logtype);
				sentThrottlerObject.schedulerToFindTopRateLine();
			}
		} else {
			this.isThrottlingEngaged = false;
			long disengagedTime = DateUtil.getCurrentTimeMillis();
			LOGGER.log(Level.INFO, "Throttling Disabled for generated messages for logtype {0} in service {1} : Rate {2} Threshold {3}", new Object[]{logtype, service, rate(TimeUnit.MINUTES), AgentConf.getThresholdForThrottling(service, logtype)});
			JSONArray jsonArray = new JSONArray();
			// Relies on the sent throttler that was looked up or created when throttling engaged.
			EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(service, logtype);
			if(!sentThrottler.dropMap.isEmpty()) {
				for (ClassNameLineNo key : sentThrottler.dropMap.keySet()) {
					// Only entries with values are reported, and all of them share the same
					// disengage time.
					if (sentThrottler.dropMap.get(key).isValuesPresent) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("className", key.getClassName());
						jsonObject.put("methodName", sentThrottler.dropMap.get(key).getMethodName());
						jsonObject.put("message", sentThrottler.dropMap.get(key).getSampleMessage());
						jsonObject.put("lineRate", sentThrottler.dropMap.get(key).getLineRate());
						jsonObject.put("lineNo", key.getLineNo());
						jsonObject.put("time", disengagedTime);
						jsonArray.put(jsonObject);
					}
				}
			}
			// The report is built first, because this call empties the drop map.
			stopExecutorsAndClearMap();
			// No request is sent when no lines qualified.
			if(jsonArray.length() > 0) {
				updateThrottlingHistory(jsonArray, AgentConf.getIpAddress(), AgentConf.getAccount(), service, logtype,
						false , sentThrottler.rate(TimeUnit.MINUTES), rate(TimeUnit.MINUTES));
			}
		}
	}

	/**
	 * Every value goes into the query string of a POST. A failure is logged at SEVERE and never
	 * reaches the caller.
	 */
	public static void updateThrottlingHistory(JSONArray jsonArray, String ip, String account, String service, String logtype,
											   boolean isEngaged , double sentMaxRate, double generatedMaxRate) {
		try {
			long threshold = AgentConf.getThresholdForThrottling(service,logtype);
			URIBuilder builder = new URIBuilder(ServiceConfigurations.getConsoleUrl()).setPath("/updatethrottlinghistory.zl");
			builder.addParameter("appid", ServiceConfigurations.getMyOrgID());
			builder.addParameter("ServiceName", service).addParameter("logtype", logtype);
			builder.addParameter("ip", ip).addParameter("account", account);
			builder.addParameter("isEngaged", String.valueOf(isEngaged)).addParameter("rate", String.valueOf(sentMaxRate));
			builder.addParameter("generatedMessageRate", String.valueOf(generatedMaxRate));
			builder.addParameter("threshold", String.valueOf(threshold)).addParameter("throttlinglines", jsonArray.toString());
			String url = builder.toString();
			HttpPost httpPost = new HttpPost(url);
			HttpResponse response = AgentConnectionUtil.execute(httpPost);
			LOGGER.log(Level.INFO,"{0} in updating throttling history for service  {1} and  logtype {2}", new Object[]{(ConnectionUtil.isSuccess(response) ? "Success" : "Failure"),service,logtype, url});
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting response ", e);
		}
	}

	/**
	 * Signals the drop-map scan to stop, but only when the shared executor exists. It then cancels
	 * the sent-rate task with interruption, empties the drop map and the counter cache, and
	 * removes this pair from sentRateMap.
	 */
	private void stopExecutorsAndClearMap() {
		EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(service,logtype);
		if(EWMASentThrottler.executorToFindTopRateMessage!=null) {
			sentThrottler.stopExecutorForDropMap.set(true);
		}
		if(sentThrottler.futureForSentLog!=null) {
			sentThrottler.futureForSentLog.cancel(true);
		}
		sentThrottler.dropMap.clear();
		sentThrottler.classNameLinenoVsCounter.invalidateAll();
		EWMASentThrottler.sentRateMap.remove(new ServiceLogType(service, logtype));
	}

	public boolean isThrottlingEngaged(){
		return isThrottlingEngaged;
	}

	public void setInitializedTime(Long time) {
		this.initializedTime = time;
	}
}
