/*
 * Scheduler listener that writes one "teschedule" log per completed job. start resets the
 * thread-local request context and assigns a fresh request ID on the job's thread. complete,
 * expected on that same thread, gathers job timing, queue, thread and build details plus the
 * thread-local custom fields, sends them through LogAPI.log and clears the context again.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogsTaskEngineListener implements ScheduleListener {

    private static final Logger LOGGER = Logger.getLogger(LogsTaskEngineListener.class.getName());

    @Override
    public void start(ScheduleJob paramScheduleJob) {
        LogClientThreadLocal.clear();
        LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();
        LogClientThreadLocal.setTEScheduler();
    }

    /**
     * Key names used in the emitted log map.
     */
    private static class Fields {

        public static final String JOB_ID = "jobid";
        public static final String CLASS_NAME = "class_name";
        public static final String SCHEDULE_TIME = "scheduletime";
        public static final String TIME_TAKEN = "timetaken";
        public static final String START_TIME = "starttime";
        public static final String QUEUE_NAME = "queuename";
        public static final String TE_REQ_ID = "te_req_id";
        public static final String TRANSACTION_TIMEOUT = "transactiontimeout";
        public static final String THREAD_ID = "thread_id";
        public static final String THREAD_NAME = "thread_name";
        public static final String EXECUTION_DELAY = "execution_delay";
        public static final String SAS_LOGIN_NAME = "sas_login_name";
    }

    @Override
    public void complete(ScheduleJob paramScheduleJob) {
        if(paramScheduleJob == null) {
            LOGGER.log(Level.SEVERE, "Schedule job is null so skipping task engine log");
            return;
        }
        ZLMap log = new ZLMap();
        log.put(LogsTaskEngineListener.Fields.JOB_ID, paramScheduleJob.getJobID());
        log.put(LogsTaskEngineListener.Fields.CLASS_NAME, paramScheduleJob.getClassName());
        log.put(LogsTaskEngineListener.Fields.SCHEDULE_TIME, paramScheduleJob.getTimeOfExecution());
        // Elapsed time since the job started: a job started at 1200 and completed at 1500 gives
        // 300.
        log.put(LogsTaskEngineListener.Fields.TIME_TAKEN, DateTimeUtil.getCurrentTimeMillis() - paramScheduleJob.getStartTime());
        log.put(LogsTaskEngineListener.Fields.START_TIME, paramScheduleJob.getStartTime());
        log.put(LogsTaskEngineListener.Fields.QUEUE_NAME, paramScheduleJob.getQueueName());
        log.put(LogsTaskEngineListener.Fields.TE_REQ_ID, LogClientThreadLocal.getRequestID());
        log.put(LogsTaskEngineListener.Fields.TRANSACTION_TIMEOUT, paramScheduleJob.getTransactionTimeout());
        log.put(Fields.THREAD_ID, Thread.currentThread().getId());
        log.put(Fields.THREAD_NAME, Thread.currentThread().getName());
        // How late the job began compared with its scheduled time: scheduled at 1000 and started
        // at 1200 gives 200.
        log.put(Fields.EXECUTION_DELAY, (paramScheduleJob.getStartTime() - paramScheduleJob.getTimeOfExecution()));
        LogClientUtil.populateBuildDetails(log);
        log.put("war_name", Util.getWarName());
        // Adds the custom fields set on this thread during the job, new-style ones first, then
        // legacy ones.
        LogClientUtil.setCustomFields(log, LogClientThreadLocal.getCustomFieldsZLMap("teschedule"), LogClientThreadLocal.getCustomFields());
        try {
            // Placed inside the try, so a failure reading the user ID is logged the same way as a
            // send failure, and this log is dropped.
            log.put(LogsTaskEngineListener.Fields.SAS_LOGIN_NAME, paramScheduleJob.getUserID());
            LogAPI.log("teschedule", log);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to log taskengine data - agent V2", e);
        }
        // Runs whether or not sending succeeded, so a pooled thread carries no context into its
        // next job.
        LogClientThreadLocal.clear();

    }
}
