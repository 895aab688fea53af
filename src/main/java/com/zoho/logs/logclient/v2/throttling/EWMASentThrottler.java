/*
 * Tracks the rate of sent messages for one log type and, while generated-message throttling is
 * engaged, picks the source lines to drop. Per-line counts live in a size-bounded cache keyed by
 * ClassMethodNamesLineNo, which creates a zero Counter on first access. A five-second task sends
 * pending history, and every five minutes throttleTopRateLines alternates between collecting and
 * evaluating. populateDropMap then moves the highest-rate lines into dropMap until their summed
 * rate covers how far the sent rate exceeds the threshold. EWMALogThrottler creates instances on
 * engagement and, on release, cancels their tasks and removes them from sentRateMap.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EWMASentThrottler extends EWMAThrottler {

  private static final Logger LOGGER = Logger.getLogger(EWMASentThrottler.class.getName());

  /**
   * Registry from log type to its current sent throttler; each constructor call replaces the entry
   * for its log type.
   */
  public static Map<String, EWMASentThrottler> sentRateMap = new ConcurrentHashMap<>();
  /**
   * Lines chosen for dropping, each with the rates at selection time; EWMALogThrottler reads and
   * clears these on release.
   */
  public Map<ClassMethodNamesLineNo, DropMapInfo> dropMap = new ConcurrentHashMap<>();
  /**
   * Counts per source line, bounded by the throttling.cache.size setting; the loader makes a new
   * Counter on a miss, so a get never returns null.
   */
  public LoadingCache<ClassMethodNamesLineNo, Counter> classMethodNameLineNoVsCounter = CacheFactory
      .newCache(new CacheName(EWMASentThrottler.class, "classNameMethodNameLinenoVsCounter"))
      .maximumSize(AgentConfigManager.AGENT_CONFIG.getInt("throttling.cache.size")).build(new EWMASentThrotterCacheLoader());
  /**
   * Length of one sampling window in milliseconds (five minutes). Line counts are divided by it in
   * minutes, so a count of 1500 gives 300 per minute.
   */
  private long intervalTime = 300000;
  /**
   * Set when the drop-map task starts and again after each evaluation; -1 until then.
   */
  private long lastRunTime = -1;

  /**
   * Starts true, so the first evaluation after engagement selects lines from whatever has been
   * counted so far.
   */
  public AtomicBoolean isSampleMapNeedToBePopulated = new AtomicBoolean(true);
  public AtomicBoolean stopExecutorForDropMap = new AtomicBoolean(false);
  /**
   * Keys whose history is still to be sent; updateThrottledLinesInfo drains them and expects each
   * one to have a dropMap entry.
   */
  public Set<ClassMethodNamesLineNo> valuesToBeUpdatedInDB;
  public boolean isThrottlerInitialized;
  ScheduledFuture<?> futureForSentLog = null;
  public ScheduledFuture<?> futureForDropMap = null;

	private static class EWMASentThrotterCacheLoader implements CacheLoader<ClassMethodNamesLineNo, Counter> {
		@Override
		public Counter load(ClassMethodNamesLineNo classMethodNameLineNo) {
			Counter lineCounter = new Counter();
			return lineCounter;
		}
	}

  /**
   * Non-static, so instances are made through an owning throttler (sentThrottler.new DropMapInfo);
   * the rates hold the per-minute values passed by populateDropMap.
   */
  public class DropMapInfo {
    private String sampleMessage;
    private long lastengagedtime;
    /**
     * Only entries with this set are included in the release report.
     */
    public boolean isValuesPresent;
    public boolean isLoggerMarkedForThrottling = false;
    private double lineRate;
    private double sentRate;
    private double generatedRate;

    public DropMapInfo(String sampleMessage, long lastThrottlingEngagedTime, boolean isValuesPresent, double recordRate,
        double sentRate, double generatedRate) {
      super();
      this.sampleMessage = sampleMessage;
      setLastengagedtime(lastThrottlingEngagedTime);
      this.isValuesPresent = isValuesPresent;
      this.lineRate = recordRate;
      this.sentRate = sentRate;
      this.generatedRate = generatedRate;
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

  /**
   * Unlike the log throttler's factory, this always builds and registers a new instance, replacing
   * any existing one.
   */
  public static EWMASentThrottler fiveMinuteEWMAThrottler(String logType) {
    return new EWMASentThrottler(M5_ALPHA, 5, TimeUnit.SECONDS, logType);
  }

  public EWMASentThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
    super(alpha, interval, intervalUnit, logType);
    sentRateMap.put(logType, this);
    this.valuesToBeUpdatedInDB = ConcurrentHashMap.newKeySet();
    scheduler(interval, intervalUnit);
    LOGGER.log(Level.INFO,"EWMAThrottler for throttled message is created for logtype {0} ",logType);
    isThrottlerInitialized = true;
  }

  public void scheduler(long interval) {
    scheduler(interval, TimeUnit.SECONDS);
  }

  private void scheduler(long interval, TimeUnit unit) {
    // The future is kept so that EWMALogThrottler can cancel ticking on release.
    this.futureForSentLog = AgentScheduleManager.scheduleWithFixedDelay(() -> {
      tick();
    }, interval, interval, unit);
  }

  public void populateDropMap() {
    try {
      EWMALogThrottler logThrottler = EWMALogThrottler.getThrottler(logtype);
      EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
      double generatedMessageRate = logThrottler.rate(TimeUnit.MINUTES);
      double sentMessageRate = sentThrottler.rate(TimeUnit.MINUTES);

      Map<ClassMethodNamesLineNo, Counter> cacheSnapShot = new HashMap<>(sentThrottler.classMethodNameLineNoVsCounter.asMap());
      double totalRate = calulateTotalRate(cacheSnapShot);
      // diffRate is the excess of the sent rate over the threshold. It is computed before the
      // adjustment below, so that adjustment only changes the sentRate stored in each DropMapInfo.
      double diffRate = sentMessageRate - AgentConfigManager.getThresholdForThrottling(logtype);

      // If the sent throttler was updated after the log throttler, use its previous rate
      if (logThrottler.lastUpdatedTime < sentThrottler.lastUpdatedTime) {
        // convertRate treats previousRate as a per-nanosecond value and scales it by 6e10 to get a
        // per-minute rate; if the result is below the threshold, the current rate is kept.
        sentMessageRate = convertRate(TimeUnit.MINUTES, sentThrottler.previousRate);
        if (AgentConfigManager.getThresholdForThrottling(logtype) > sentMessageRate) {
          sentMessageRate = sentThrottler.rate(TimeUnit.MINUTES);
        }
      }

      // Lines are chosen only when their summed rates exceed the excess. Example: threshold 1000
      // and sent rate 1300 give an excess of 300. Counts A 1000, B 750 and C 100 give 200, 150 and
      // 20 per minute, a total of 370. Taking A leaves 100 and taking B leaves -50, so A and B are
      // dropped and C stays.
      if (totalRate > diffRate) { 
        LOGGER.log(Level.INFO,"ClassMethodNamesLineNo cache size - {0} for logtype - {1}",new Object[]{classMethodNameLineNoVsCounter.estimatedSize(),getLogType()});
        // Incremented for each chosen line so that every line gets a distinct engaged time.
        long lastEngagedTime = DateTimeUtil.getCurrentTimeMillis();
        while (diffRate > 0 && cacheSnapShot.size() != 0) {
          double topRate = 0;
          ClassMethodNamesLineNo maxRateLine = null;

          for (Map.Entry<ClassMethodNamesLineNo, Counter> cacheEntry : cacheSnapShot.entrySet()) {
            // Per-minute rate over the five-minute window, which works out to count / 5.
            double lineRate = (cacheEntry.getValue().getCount()) / ((intervalTime / 1000.0) / 60);
            if (lineRate > topRate) {
              topRate = lineRate;
              maxRateLine = cacheEntry.getKey();
            }
          }
          if (maxRateLine != null) {
            diffRate = diffRate - topRate;
            sentThrottler.dropMap.put(maxRateLine, sentThrottler.new DropMapInfo(null, lastEngagedTime++, false, topRate, sentMessageRate, generatedMessageRate));
            LOGGER.log(Level.INFO,"Throttling engaged for line {0} in class {1} for logtype {2}",new Object[]{maxRateLine.getLineNo(),maxRateLine.getClassName(),logtype});
            // The chosen line is removed from both the cache and the snapshot, so it cannot be
            // picked twice.
            sentThrottler.classMethodNameLineNoVsCounter.invalidate(maxRateLine);
            cacheSnapShot.remove(maxRateLine);

          }
        }
        LOGGER.log(Level.INFO,"Messages to be dropped for logtype  {0} are {1}",new Object[]{logtype,sentThrottler.dropMap});
      } else {
        LOGGER.log(Level.INFO,"Messages are not dropped since total rate {0} is less than diff rate {1} for logtype {2}",new Object[]{totalRate,diffRate,logtype});
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING,"Exception while getting top line from cache " + getSentThrottler(logtype).classMethodNameLineNoVsCounter + " for logtype -" + logtype + "logtype.", e);
    }

  }

  /**
   * lastRunTime starts now, so the first evaluation runs about five minutes after engagement,
   * while history is flushed every five seconds in between.
   */
  protected void schedulerToFindTopRateLine() {
    lastRunTime = DateTimeUtil.getCurrentTimeMillis();
    this.futureForDropMap = AgentScheduleManager.scheduleWithFixedDelay(() -> {
      LOGGER.log(Level.FINE, "Thread with id {0} is running for logtype {1}",new Object[]{Thread.currentThread().getId(),logtype});
      // The task cancels itself once EWMALogThrottler has set the stop flag or is no longer
      // engaged.
      if (stopExecutorForDropMap.get() || !EWMALogThrottler.getThrottler(logtype).isThrottlingEngaged()) {
        futureForDropMap.cancel(true);
      } else {
        updateThrottledLinesInfo();
        if (lastRunTime + intervalTime < DateTimeUtil.getCurrentTimeMillis()) {
          throttleTopRateLines();
          lastRunTime = DateTimeUtil.getCurrentTimeMillis();
        }
      }
    }, 5, 5, TimeUnit.SECONDS);
  }

	/**
	 * Runs at most once per five-minute window. While the sent rate is over the threshold, runs
	 * alternate: a run with the flag set selects lines and clears the counts, and the next run
	 * only sets the flag again. Below the threshold, a pending collection is abandoned by clearing
	 * the counts.
	 */
	private void throttleTopRateLines() {
		if (AgentConfigManager.getThresholdForThrottling(logtype) < rate(TimeUnit.MINUTES)) {
			if (isSampleMapNeedToBePopulated.get()) {
				isSampleMapNeedToBePopulated.set(false);
				populateDropMap();
				destroySampleMap();
			} else {
				isSampleMapNeedToBePopulated.set(true);
				LOGGER.log(Level.INFO,"Creating cache for sample for logtype {0}",logtype);
			}
		} else if (isSampleMapNeedToBePopulated.get()) {
			destroySampleMap();
			isSampleMapNeedToBePopulated.set(false);
		}
	}

	private void destroySampleMap() {
		classMethodNameLineNoVsCounter.invalidateAll();
		LOGGER.log(Level.INFO, "Cache Cleared for logType {0}",logtype);
	}

  public void updateThrottledLinesInfo() {
    if (!valuesToBeUpdatedInDB.isEmpty()) {

      // Starting both maxima at -1 lets the first line's rates replace them.
      double generatedMaxRate = -1;
      double sentMaxRate = -1;
      ClassMethodNamesLineNo key;
      Iterator<ClassMethodNamesLineNo> iterator = valuesToBeUpdatedInDB.iterator();
      JSONArray jsonArray = new JSONArray();
      while (iterator.hasNext()) {
        key = iterator.next();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("className", key.getClassName());
        jsonObject.put("lineNo", key.getLineNo());
        jsonObject.put("methodName", key.getMethodName());
        DropMapInfo dropMapInfo = dropMap.get(key);
        jsonObject.put("message", dropMapInfo.getSampleMessage());
        jsonObject.put("time", dropMapInfo.getLastengagedtime());
        if (sentMaxRate < dropMapInfo.getSentMessageRate()) {
          sentMaxRate = dropMapInfo.getSentMessageRate();
        }
        if (generatedMaxRate < dropMapInfo.getGeneratedMessageRate()) {
          generatedMaxRate = dropMapInfo.getGeneratedMessageRate();
        }
        jsonObject.put("lineRate", dropMapInfo.getLineRate());
        jsonArray.put(jsonObject);
        // Each key is removed as it is reported, so every line is sent once.
        iterator.remove();
      }
      // The batch carries the highest sent and generated rates among its lines; true marks these
      // as engagement entries.
      ThrottlingManager.updateThrottlingHistory(jsonArray, CommonUtil.getHostIpAddress(),
          CommonUtil.getHostAccount(), getLogType(), true, sentMaxRate, generatedMaxRate);
    }
  }

  public static EWMASentThrottler getSentThrottler(String logType) {
    return sentRateMap.get(logType);
  }

  public static double convertRate(TimeUnit rateUnit,double convertrate) {
    // Multiplies by the number of nanoseconds in rateUnit, so a per-nanosecond rate of 1e-8
    // becomes 600 per minute.
    double rate = convertrate * rateUnit.toNanos(1);
    return rate;
  }

	private double calulateTotalRate(Map<ClassMethodNamesLineNo, Counter> cacheSnapShot)
			throws Exception {
		double totalRate = 0;
		for (Map.Entry<ClassMethodNamesLineNo, Counter> entry : cacheSnapShot.entrySet()) {
			// Uses the same per-minute formula as populateDropMap, summed over every line in the
			// snapshot; an empty snapshot gives 0.
			double lineRate = (entry.getValue().getCount()) / ((intervalTime / 1000.0) / 60);
			totalRate = totalRate + lineRate;
		}
		return totalRate;
	}
}
