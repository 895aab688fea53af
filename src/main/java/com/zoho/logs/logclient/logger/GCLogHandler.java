/*
 * Turns each garbage-collection notification from the JVM into a log record and sends it under the
 * "gc" type. The static initializer runs once, when the class is first loaded, and `init()` exists
 * only to force that load. If `LogClientUtil.isRootContext()` returns true, it attaches one shared
 * listener to every garbage-collector MXBean. Two values captured at load time are shared with the
 * listener: the JVM start time and the context class loader. For each collection, the listener
 * records timing fields, sums pool usage into total, young, old and perm buckets, and then calls
 * `LogAPI.log` with the captured class loader installed.
 */
package com.zoho.logs.logclient.logger;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GCLogHandler {

    private static final Logger LOGGER = Logger.getLogger(GCLogHandler.class.getName());
    /**
     * Epoch milliseconds of JVM start; `GcInfo` start times are relative to it, so their sum is an
     * absolute time (start 1,000,000 plus GC start 2,500 gives 1,002,500).
     */
    private static final long JVM_START_TIME;
    /**
     * Loader of the thread that first loaded this class, reinstalled on the notification thread
     * before logging.
     */
    private static final ClassLoader CONTEXT_CLASS_LOADER;

    static {
        JVM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();
        CONTEXT_CLASS_LOADER = Thread.currentThread().getContextClassLoader();
        // When this returns false, no listener is attached and no GC records are produced.
        if (LogClientUtil.isRootContext()) {
            NotificationListener listener = new GCNotificationListener();
            List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcMXBean : gcMXBeans) {
                // The cast relies on the platform GC MXBeans implementing `NotificationEmitter`;
                // otherwise class initialization fails with `ClassCastException`.
                NotificationEmitter emitter = (NotificationEmitter) gcMXBean;
                // With a null filter every notification type arrives, so `handleNotification`
                // checks the type itself.
                emitter.addNotificationListener(listener, null, null);
            }
            LOGGER.log(Level.FINE, "GC Event listener attached.");
        }
    }

    private static class GCNotificationListener implements NotificationListener {
        public void handleNotification(Notification notification, Object handBack) {
            // Notifications of any other type are ignored.
            if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {

                //Get the information about GC
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                GcInfo gcInfo = info.getGcInfo();

                //Get the gc stats
                ZLMap gcLog = new ZLMap();
                if (gcLog != null) {
                    // The absolute epoch time of the collection start, unlike the relative
                    // `START_TIME` and `END_TIME` values below.
                    gcLog.put("_zl_timestamp", JVM_START_TIME + gcInfo.getStartTime());
                    // An action such as "end of minor GC" gives "minor"; any action without
                    // "minor" is recorded as "major".
                    gcLog.put(Fields.GC_TYPE, info.getGcAction().contains("minor") ? "minor" : "major");
                    gcLog.put(Fields.GC_COUNT, gcInfo.getId());

                    gcLog.put(Fields.CAUSE, info.getGcCause());
                    gcLog.put(Fields.DURATION, gcInfo.getDuration());
                    gcLog.put(Fields.START_TIME, gcInfo.getStartTime());
                    gcLog.put(Fields.END_TIME, gcInfo.getEndTime());
                }
                long beforeTotUsedMem = 0, beforeYoungUsedMem = 0, beforeOldUsedMem = 0, beforePermUsedMem = 0;
                long afterTotUsedMem = 0, afterYoungUsedMem = 0, afterOldUsedMem = 0, afterPermUsedMem = 0;
                long maxTotMem = 0, maxYoungMem = 0, maxOldMem = 0, maxPermMem = 0;
                Map<String, MemoryUsage> before = gcInfo.getMemoryUsageBeforeGc();
                Map<String, MemoryUsage> after = gcInfo.getMemoryUsageAfterGc();
                // Pools are taken from the after-GC map, and each name is looked up in the
                // before-GC map.
                for (Map.Entry<String, MemoryUsage> entry : after.entrySet()) {
                    String name = entry.getKey();
                    MemoryUsage beforeMemDetail = before.get(name);
                    long beforeUsedMem = beforeMemDetail.getUsed();
                    MemoryUsage afterMemDetail = entry.getValue();
                    long afterUsedMem = afterMemDetail.getUsed();
                    // The committed size, not the pool maximum, is summed into the `max_*` fields.
                    long maxMem = afterMemDetail.getCommitted();

                    beforeTotUsedMem += beforeUsedMem;
                    afterTotUsedMem += afterUsedMem;
                    maxTotMem += maxMem;

                    // Buckets are chosen by substring of the pool name. Eden 50 → 0 and Survivor 5
                    // → 6 give young 55 → 6. "Old Gen" goes to old, and any other pool, such as
                    // Metaspace or Code Cache, goes to perm.
                    if (name.contains("Eden") || name.contains("Survivor")) {
                        beforeYoungUsedMem += beforeUsedMem;
                        afterYoungUsedMem += afterUsedMem;
                        maxYoungMem += maxMem;
                    } else if (name.contains("Old") || name.contains("Tenured")) {
                        beforeOldUsedMem += beforeUsedMem;
                        afterOldUsedMem += afterUsedMem;
                        maxOldMem += maxMem;
                    } else {
                        beforePermUsedMem += beforeUsedMem;
                        afterPermUsedMem += afterUsedMem;
                        maxPermMem += maxMem;
                    }
                }

                // Set the java mem usage stats
                gcLog.put(Fields.BEFORE_TOTAL_MEM, beforeTotUsedMem);
                gcLog.put(Fields.AFTER_TOTAL_MEM, afterTotUsedMem);
                gcLog.put(Fields.MAX_TOTAL_MEM, maxTotMem);

                gcLog.put(Fields.BEFORE_YOUNG_MEM, beforeYoungUsedMem);
                gcLog.put(Fields.AFTER_YOUNG_MEM, afterYoungUsedMem);
                gcLog.put(Fields.MAX_YOUNG_MEM, maxYoungMem);

                gcLog.put(Fields.BEFORE_OLD_MEM, beforeOldUsedMem);
                gcLog.put(Fields.AFTER_OLD_MEM, afterOldUsedMem);
                gcLog.put(Fields.MAX_OLD_MEM, maxOldMem);

                gcLog.put(Fields.BEFORE_PERM_MEM, beforePermUsedMem);
                gcLog.put(Fields.AFTER_PERM_MEM, afterPermUsedMem);
                gcLog.put(Fields.MAX_PERM_MEM, maxPermMem);
                // The current loader is saved so the `finally` block can give it back to the
                // notification thread.
                ClassLoader old = Thread.currentThread().getContextClassLoader();

                try {
                    // The calls below run with the loader captured at class load, not the one
                    // owned by the notification thread.
                    Thread.currentThread().setContextClassLoader(CONTEXT_CLASS_LOADER);
                    //Send the log
                    gcLog.put("war_name", Util.getWarName());
                    LogClientUtil.populateBuildDetails(gcLog);
                    // Any exception from these calls is dropped, so one failed send does not stop
                    // later notifications.
                    LogAPI.log("gc", gcLog);
                } catch (Exception e) {
                } finally {
                    Thread.currentThread().setContextClassLoader(old);
                }
            }
        }
    }

    /**
     * Empty; calling it only triggers the one-time static registration.
     */
    public static void init() {}

    /**
     * Key names used for the fields of the "gc" record.
     */
    public static class Fields {

        public static final String PID = "pid";
        public static final String GC_TYPE = "gc_type";
        public static final String GC_COUNT = "gc_count";
        public static final String CAUSE = "cause";
        public static final String DURATION = "duration";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";

        public static final String BEFORE_TOTAL_MEM = "before_total_mem";
        public static final String AFTER_TOTAL_MEM = "after_total_mem";
        public static final String MAX_TOTAL_MEM = "max_total_mem";

        public static final String BEFORE_YOUNG_MEM = "before_young_mem";
        public static final String AFTER_YOUNG_MEM = "after_young_mem";
        public static final String MAX_YOUNG_MEM = "max_young_mem";

        public static final String BEFORE_OLD_MEM = "before_old_mem";
        public static final String AFTER_OLD_MEM = "after_old_mem";
        public static final String MAX_OLD_MEM = "max_old_mem";

        public static final String BEFORE_PERM_MEM = "before_perm_mem";
        public static final String AFTER_PERM_MEM = "after_perm_mem";
        public static final String MAX_PERM_MEM = "max_perm_mem";
    }
}
