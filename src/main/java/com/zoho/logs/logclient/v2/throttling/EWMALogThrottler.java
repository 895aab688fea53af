/*
 * Measures the rate of generated log messages for each log type with an EWMA and turns throttling
 * on or off from it. Each instance registers itself in throttlerMap and schedules its own task.
 * That task ticks the average and, after a five-minute warm-up, compares the per-minute rate with
 * the configured threshold. Switching on for application log types creates an EWMASentThrottler
 * and starts its per-line search. Switching off reports the dropped lines and then tears that sent
 * throttler down. Separately, a class-level task reports incoming rates to the log server every
 * five minutes.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 5 minute EWMA throttler
 */
public class EWMALogThrottler extends EWMAThrottler {
  private static final Logger LOGGER = Logger.getLogger(EWMALogThrottler.class.getName());

  /**
   * Shared registry from log type to its throttler, filled by the constructor; getThrottler
   * returns null for a log type whose throttler has not been built yet.
   */
  protected static volatile Map<String, EWMALogThrottler> throttlerMap = new ConcurrentHashMap<>();
  private final boolean enablePerLineTracking;
  /**
   * Start of the warm-up window checked by the scheduled task; setInitializedTime can move it.
   */
  private long initializedTime;
  /**
   * Volatile because the scheduled task writes it while other threads read it through
   * isThrottlingEngaged, including the sent throttler's drop-map task.
   */
  volatile boolean isThrottlingEngaged = false;

  static {
	
    // Runs once when the class is loaded: the first report goes out five minutes later, and each
    // next one five minutes after the previous one finishes.
    AgentScheduleManager.scheduleWithFixedDelay(EWMALogThrottler::updateIncomingRateToServer, 5, 5, TimeUnit.MINUTES);
  }

  /**
   * Update the Incoming Rate to Server
   */
  static void updateIncomingRateToServer() {
    CustomHttpResponse response = null;
    try {
      URIBuilder builder = new URIBuilder();
      builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
      builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
      builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());
      builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());
      if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
        builder.addParameter(Params.WAR_NAME, Util.getWarName());
      }
      if (StringUtil.isNotEmptyOrNull(AgentConfigManager.getDCMode())) {
        builder.addParameter(Params.DC_MODE, AgentConfigManager.getDCMode());
      }

      // When ThrottlingManager reports that it added no rates, nothing is sent and the identity
      // parameters built above are discarded.
      boolean isUpdateCallNeeded = ThrottlingManager.appendLogRatesIfNeeded(builder);
      if (!isUpdateCallNeeded) {
        return;
      }
      ThrottlingManager.appendStartTimeParamIfNeeded(builder);
      // Domain and path are filled only after every query parameter is in place; the whole payload
      // travels in the query string of a POST.
      AgentConnectionManager.UrlType.UPDATE_INCOMING_RATE.fillDomainAndPath(builder);

      response = AgentConnectionManager.execute(new HttpPost(builder.toString()));
      LOGGER.log(Level.INFO, "{0} in updating incoming rate to server", response.isSuccess() ? "Success" : "Failure");
      ThrottlingManager.updateFirstRequestIfSuccess(response);

    } catch (Exception e) {
      // Failures are caught here. Known connection errors are logged at INFO without a stack
      // trace, and anything else at WARNING with one.
      if (AgentConnectionManager.isKnownException(e)) {
        LOGGER.log(Level.INFO,"Unable to contact logserver due to {0}. Upcoming message rates will be updated in the subsequent calls and this won't cause any data loss.", e.toString());
      } else {
        LOGGER.log(Level.WARNING,"Exception while updating incoming rate to server", e);
      }
    }

  }

  /**
   * Throttler for generated messages for 5 minutes
   */
  public static synchronized EWMALogThrottler fiveMinuteEWMAThrottler(String logType) {
    // If throttler is already created then return that, else create new
    if (throttlerMap.containsKey(logType)) {
      return throttlerMap.get(logType);
    } else {
      // The new throttler ticks every 5 seconds, and its constructor puts it into throttlerMap so
      // later calls return it. The class lock stops two callers from both passing the containsKey
      // check for the same log type.
      return new EWMALogThrottler(M5_ALPHA, 5, TimeUnit.SECONDS, logType);
    }
  }

  public EWMALogThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
    super(alpha, interval, intervalUnit, logType);
    this.initializedTime = DateTimeUtil.getCurrentTimeMillis();
    // Per-line tracking is decided once here: only the application and javaapplication log types
    // get an EWMASentThrottler when throttling engages.
    this.enablePerLineTracking = isApplicationLogType(logType);
    scheduler(interval, intervalUnit);
    throttlerMap.put(logType, this);

  }

  public static EWMALogThrottler getThrottler(String logType) {
    return throttlerMap.get(logType);
  }

  /**
   * check if the throttling is needed or not
   */
  public boolean isThrottlingThresholdReached() {
    // Engages only when the per-minute rate is strictly above the threshold: with a threshold of
    // 1000, a rate of 1000 does not engage but 1000.5 does.
    return AgentConfigManager.getThresholdForThrottling(logtype) < rate(TimeUnit.MINUTES);
  }

  public void scheduler(long interval) {
    scheduler(interval, TimeUnit.SECONDS);
  }

  private void scheduler(long interval, TimeUnit unit) {
    AgentScheduleManager.scheduleWithFixedDelay(() -> {
      tick();
      LOGGER.log(Level.FINE, "Thread with id {0} is running for logtype {1}",new Object[]{Thread.currentThread().getId(),logtype});
      // Each run ticks first and then decides. While throttling is disabled for the log type, or
      // within 300000 ms (five minutes) of initializedTime, nothing engages and an engaged
      // throttler is released.
      if (AgentConfigManager.isThrottlingEnabled(logtype) && initializedTime+300000 < DateTimeUtil.getCurrentTimeMillis()) {
        setThrottlingEngaged(isThrottlingThresholdReached());
      } else if (isThrottlingEngaged) {
        setThrottlingEngaged(false);
      }

    }, interval, interval, unit);
  }

  /**
   * create and delete cache based on throttling is triggered or not
   */
  public void setThrottlingEngaged(boolean isThrottlingEngaged) {
    // Returning early when nothing changes limits the logs and the sent-throttler setup or
    // teardown to real transitions.
    if (this.isThrottlingEngaged == isThrottlingEngaged) {
      return;
    } else if (isThrottlingEngaged) {
      this.isThrottlingEngaged = true;
      LOGGER.log(Level.INFO,"Throttling Enabled for generated mesages for logtype {0}  : Rate {1} Threshold {2}", new Object[]{logtype, rate(TimeUnit.MINUTES), AgentConfigManager.getThresholdForThrottling(logtype)});
      if (enablePerLineTracking) {
        // A sent throttler left from earlier is reused as it is. A new one starts its drop-map
        // search, whose first line selection runs about five minutes later.
        EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
        if (sentThrottler == null) {
          sentThrottler = EWMASentThrottler.fiveMinuteEWMAThrottler(logtype);
          sentThrottler.schedulerToFindTopRateLine();
        }
      }
    } else {
      this.isThrottlingEngaged = false;
      LOGGER.log(Level.INFO,"Throttling Disabled for generated messages for logtype {0} : Rate {1} Threshold {2}",new Object[]{logtype, rate(TimeUnit.MINUTES), AgentConfigManager.getThresholdForThrottling(logtype)});
      if (enablePerLineTracking) {
        // One timestamp is shared by every line reported for this release.
        long disengagedTime = DateTimeUtil.getCurrentTimeMillis();
        JSONArray jsonArray = new JSONArray();
        EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
        // The report is built before stopExecutorsAndClearMap empties dropMap, and it includes
        // only lines that have isValuesPresent set.
        if (sentThrottler != null && !sentThrottler.dropMap.isEmpty()) {
          for (ClassMethodNamesLineNo key : sentThrottler.dropMap.keySet()) {
            EWMASentThrottler.DropMapInfo dropMapInfo = sentThrottler.dropMap.get(key);
            if (dropMapInfo.isValuesPresent) {
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("className", key.getClassName());
              jsonObject.put("methodName", key.getMethodName());
              jsonObject.put("message", dropMapInfo.getSampleMessage());
              jsonObject.put("lineRate", dropMapInfo.getLineRate());
              jsonObject.put("lineNo", key.getLineNo());
              jsonObject.put("time", disengagedTime);
              jsonArray.put(jsonObject);
            }
          }
        }
        stopExecutorsAndClearMap();
        if (jsonArray.length() > 0) {
          // sentThrottler still refers to the instance just removed from sentRateMap, so its last
          // sent rate is reported next to the generated rate; false marks this as a release entry.
          ThrottlingManager.updateThrottlingHistory(jsonArray, CommonUtil.getHostIpAddress(),
              CommonUtil.getHostAccount(), logtype, false, sentThrottler.rate(TimeUnit.MINUTES),
              rate(TimeUnit.MINUTES));
        }
      }
    }
  }

  private void stopExecutorsAndClearMap() {
    EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
    // The flag makes the drop-map task cancel itself on its next run, while the tick task is
    // cancelled directly.
    sentThrottler.stopExecutorForDropMap.set(true);
    if (sentThrottler.futureForSentLog != null) {
      sentThrottler.futureForSentLog.cancel(true);
    }
    sentThrottler.dropMap.clear();
    sentThrottler.classMethodNameLineNoVsCounter.invalidateAll();// clear cache
    // Removing the entry makes the next engagement build a fresh sent throttler.
    EWMASentThrottler.sentRateMap.remove(logtype);// remove the throttler info.
  }

  public boolean isThrottlingEngaged() {
    return isThrottlingEngaged;
  }
  
  /**
   * Restarts the warm-up: throttling can engage only once more than 300000 ms have passed since
   * this time.
   */
  public void setInitializedTime(long time) {
    this.initializedTime = time;
  }

  public static boolean isApplicationLogType(String logType) {
    return "application".equals(logType)||"javaapplication".equals(logType);
  }

  /**
   * Query parameter names for the incoming-rate report; only DC_MODE is visible outside this
   * class.
   */
  public static class Params {
    private static final String APPNAME = "appname";
    private static final String SERVICE = "service";
    private static final String ACCOUNT = "account";
    private static final String IP = "ip";
    private static final String WAR_NAME = "warName";
    public static final String DC_MODE = "dcMode";
  }

}
