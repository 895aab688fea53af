/*
 * Takes logs through offer, runs pre-queue listeners that may drop a log, and puts the rest on the
 * queue. A scheduled run polls one log, passes it through the post-queue listeners, and hands it
 * to TargetManager with the queue-threshold state. It runs again at once after data, or after 5
 * seconds when the queue is empty, and is never scheduled for a PassThroughQueue. In cleaner mode
 * an empty poll shuts the queue down, removes the listeners and this unit from config
 * notifications, passes a close flag to TargetManager and stops rescheduling.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfigManager;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.LogListenerFactory;
import com.zoho.logs.logclient.v2.listener.LogListenerInternal;
import com.zoho.logs.logclient.v2.metrics.AgentGranularMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.queue.LogQueue;
import com.zoho.logs.logclient.v2.queue.PassThroughQueue;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps Queue and Target implementation and is responsible to get messages out of the queue and process them.
 */
public class RoutingUnit extends ConfigNotifier implements Runnable{



    /**
     * Delay before the next poll after a run that found no data.
     */
    private final static int NO_DATA_SCHEDULE_TIME_IN_SEC = 5;

    //Do not add any other key to EMPTY_LOG map
    private static final ZLMap EMPTY_LOG = new ZLMap();

    /**
     * Each unit keeps its own threshold, set when the unit is built and when it is notified.
     * Integer math: a size of 10000 at 80 percent gives 8000.
     */
    private int threasholdSize;

    private static final Logger LOGGER = Logger.getLogger(RoutingUnit.class.getName());


    private final ProjectServiceLogTypeNames idKey;

    private final Collection<LogListenerInternal> preQueueAllListeners;

    private final LogQueue<ZLMap> queue;

    private final Collection<LogListenerInternal> postQueueAllListeners;

    private final TargetManager targetManager;

    private final AgentConfig.TransportMechanism transportMechanism;

    //Default as false
    private boolean isCleaner = false;

    private final Counter droppedLogCounter;

    public RoutingUnit(ProjectServiceLogTypeNames idKey, AgentConfig config) {
        this.idKey = idKey;
        preQueueAllListeners = LogListenerFactory.getPreQueueAllMessageListeners(idKey);
        transportMechanism = AgentConfigManager.getTransportMechanism(idKey);
        Tuple<LogQueue<ZLMap>, Target> queueAndTarget = transportMechanism.getQueueAndTarget(idKey, config);
        queue = queueAndTarget.t1;
        // Multiplies before dividing so small sizes are not cut to zero, e.g. 150 * 33 / 100 =
        // 4950 / 100 = 49.
        threasholdSize = AgentConfigManager.getQueueSize(idKey) * AgentConfigManager.getQueueThresholdPercentage() / 100;
        postQueueAllListeners = LogListenerFactory.getAllMessageListeners(idKey, config.getClass(idKey.logTypeName, "log.listener.all"));
        targetManager = new TargetManager(queueAndTarget.t2);
        droppedLogCounter = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "QueueFull", "count", Collections.singletonMap("id", idKey), false);

        // Schedules the first poll immediately, before subscribing for config changes.
        scheduleDriver(false);
        subscribeForNotification();
    }

    public AgentConfig.TransportMechanism getTransportMechanism() {
        return transportMechanism;
    }

    /**
     * Returns how many logs were queued; logs dropped by a listener or by a full queue are not
     * counted.
     */
    public int offer(Collection<ZLMap> logs) throws IOException {
        int numSuccess = 0;
        for(ZLMap log: logs){
            if(offer(log)){
                numSuccess++;
            }
        }
        return numSuccess;
    }

    public boolean offer(ZLMap log) throws IOException {

        //Execute all listeners
        for(LogListenerInternal preQueueAllListener: preQueueAllListeners){
            // A listener returning true drops the log before it is queued; every log must carry
            // _zl_received_time as a Long for the metric casts here and below.
            if(preQueueAllListener.onMessage(idKey, log)){
                AgentMetrics.markMeterExclude(idKey.logTypeName, (Long) log.get("_zl_received_time"));
                return false;
            }
        }

        // Reaching the threshold only logs; the log is still offered.
        if(isThreasholdSizeReached()){
            LoggerUtil.logPerMinute(LOGGER,Level.INFO,"Our primary queue Threshold reached", idKey.toString());
        }
        if (queue.offer(log)) {
            AgentGranularMetrics.markMeterSuccess("Queue", idKey.logTypeName, (long)log.get("_zl_received_time"));
            return true;
        } else {
            droppedLogCounter.inc();
            AgentGranularMetrics.markMeterFailure("Queue",idKey.logTypeName,(long)log.get("_zl_received_time"));
            LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Our primary queue full.", idKey.toString());
            return false;
        }
    }

    @Override
    public void run() {
        boolean noData = false;
        boolean doCloseTarget = false;
        try {
            ZLMap log = queue.poll();
            // A null or empty poll is replaced by EMPTY_LOG so route still calls
            // TargetManager.log, giving the target a call even when there is no data.
            if (log == null || log.size()==0) {
                noData = true;
                log = EMPTY_LOG;
                if(isCleaner){
                    LOGGER.log(Level.INFO,"Setting target switch boolean to true - {0}", idKey);
                    doCloseTarget = true;
                    queue.shutdown();
                }
            }
            route(log, doCloseTarget);
        } finally {
            // Stops only when a cleaner finds no data: data reschedules at 0 seconds, and an empty
            // non-cleaner poll reschedules after 5 seconds.
            if (!noData || !isCleaner) {
                scheduleDriver(noData);
            }
        }
    }

    public void scheduleDriver(boolean noData) {
        // A PassThroughQueue gets no polling loop at all, neither the first schedule nor later
        // ones.
        if (queue instanceof PassThroughQueue) {
            return;
        }
        AgentScheduleManager.schedule(this, noData ? NO_DATA_SCHEDULE_TIME_IN_SEC : 0, TimeUnit.SECONDS);
    }

    public void setCleaner(boolean isCleaner) {
        this.isCleaner = isCleaner;
    }

    @Override
    protected boolean processNotification() {
        // Same formula as the constructor, so a changed queue size or percentage takes effect for
        // later offers.
        threasholdSize = AgentConfigManager.getQueueSize(idKey) * AgentConfigManager.getQueueThresholdPercentage() / 100;
        return true;
    }

    private boolean isThreasholdSizeReached() {
        // Uses >=, so a queue exactly at the threshold counts as reached.
        if(queue.size()>=threasholdSize){
            return true;
        }
        return false;
    }

    private void route(ZLMap log, boolean doCloseTarget) {

        // Listeners run only for a real log or a close; an empty log goes straight to the target
        // manager.
        if((log!=null && log.size()>0) || doCloseTarget) {
            //Execute all listeners
            for (LogListenerInternal preSinkAllListener : postQueueAllListeners) {
                // On close each post-queue listener is removed from config notification and not
                // invoked.
                if (doCloseTarget) {
                    AgentDynamicConfigManager.removeFromConfigNotification(preSinkAllListener);
                    continue;
                }
                // A listener returning true marks the log excluded and failed and keeps it from
                // the target.
                if (preSinkAllListener.onMessage(idKey, log)) {
                    AgentMetrics.markMeterExclude(idKey.logTypeName, (Long) log.get("_zl_received_time"));
                    AgentMetrics.markMeterFailure(idKey.logTypeName, (Long) log.get("_zl_received_time"));
                    return;
                }
            }
            if (doCloseTarget) {
                // The unit removes itself only after its listeners.
                AgentDynamicConfigManager.removeFromConfigNotification(this);
            }
        }
        // The threshold is checked again here, after the poll, and passed along with the close
        // flag.
        targetManager.log(log, isThreasholdSizeReached(), doCloseTarget);
    }

}
