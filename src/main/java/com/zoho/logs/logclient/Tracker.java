/*
 * Records per-thread timing checkpoints for a request and formats them as a table when the request
 * runs too long. startTracking resets the thread's clock and list. Each traceTime call stores the
 * milliseconds since the previous checkpoint together with the calling class, method and line.
 * stopTracking appends an END checkpoint and renders the rows plus their sum. All of this does
 * nothing while the static enableTracing flag is false, and the state lives in ThreadLocals that
 * persist on the thread until clearThreadLocal or startTracking resets them.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.date.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Tracker {
    private static final Logger LOGGER = Logger.getLogger(Tracker.class.getName());
    
    /**
     * Slow-request traces are written both to this named logger and to LOGGER.
     */
    private static final Logger TRACKER_LOGGER = Logger.getLogger("com.logs.tracker");

    /**
     * Holds the time of the last checkpoint, not the request start; traceTime moves it forward on
     * every call.
     */
    private static ThreadLocal<Long> trackStartTime = new ThreadLocal<Long>();
    private static ThreadLocal<List<Object[]>> tracks = new ThreadLocal<List<Object[]>>();

    /**
     * Row layout: elapsed milliseconds right-aligned in 10 columns, caller left-aligned in 35,
     * label left-aligned in 100.
     */
    private static final String TEMPLATE = "%10d\t%-35s\t%-100s";

    /**
     * Public mutable static shared by all threads; if it is switched on mid-request, traceTime
     * starts a fresh track lazily.
     */
    public static boolean enableTracing = false;

    public static long requestTraceMaxTime = 5000;

    /**
     * This method prints the request trace if the request took longer than requestTraceMaxTime
     */
    public static void printRequestTrace() {
        if (!enableTracing) {
            return;
        }
        String tracking = "";
        try {
            // Elapsed time is measured from LogClientThreadLocal's start time, not from this
            // class's checkpoints; e.g. start 1000 and now 7000 gives 6000 > 5000, so the trace is
            // built and logged at SEVERE.
            if (DateUtil.getCurrentTimeMillis() - LogClientThreadLocal.getStartTime() > requestTraceMaxTime) {
                tracking = Tracker.stopTracking();
                if (tracking != null) {
                    LOGGER.log(Level.SEVERE, "Request trace is {0}", tracking);
                    TRACKER_LOGGER.log(Level.SEVERE, "Request trace is {0}", tracking);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while printing RequestTrace {0}", tracking);
        }
    }

    /**
     * This method is to start tracking the points
     * 
     * @param label Label to be tracked
     */
    public static void startTracking(Object label) {
        LOGGER.log(Level.FINER, "Request Tracker started ..");
        TRACKER_LOGGER.log(Level.FINER, "Request Tracker started ..");
        if (!enableTracing) {
            return;
        }
        trackStartTime.set(DateUtil.getCurrentTimeMillis());
        tracks.set(new ArrayList<Object[]>());
        traceTime(label, " @ ", DateUtil.getCurrentTimeMillis());
    }

    /**
     * This method is to trace the start time to end time
     * 
     * @param label Label to be traced
     */
    public static void traceTime(Object... label) {
        if (!enableTracing) {
            return;
        }
        try {
            // Starting lazily calls startTracking, which records its own START row; the nested
            // traceTime then finds the clock set, so the recursion stops after one level.
            if (trackStartTime.get() == null) {
                startTracking("START");
            }
            long t = DateUtil.getCurrentTimeMillis();
            long timeTaken = t - trackStartTime.get();
            trackStartTime.set(t);
            StringBuilder sb = new StringBuilder();
            // Several labels are joined with a space after each, e.g. ("END @ ", 42) gives "END @
            // 42 ", while a single label is used as is.
            if (label.length > 1) {
                for (Object o : label) {
                    sb.append(o).append(' ');
                }
            } else if (label.length > 0) {
                sb.append(label[0]);
            }
            tracks.get().add(new Object[] {timeTaken, getCaller(Tracker.class.getName(), true).toString(), sb.toString()});
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while tracing time for {0}", label);
        }
    }

    /**
     * This method get the class name of Caller
     * 
     * @param className Name of the class
     * @param removePackage Whether to strip the package from the caller class name
     * @return StringBuilder StringBuilder with caller class details
     */
    public static StringBuilder getCaller(String className, boolean removePackage) {
        // Walks the stack of a new Throwable. The first loop skips frames until one belongs to
        // className; the second skips that class's own frames and returns the first frame after
        // them, i.e. the code that called into Tracker. Returns null when no such frame exists.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int ix = 0;
        
        for (; ix < stack.length; ix++) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (cname.equals(className)) {
                break;
            }
        }
        
        for (; ix < stack.length; ix++) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (!cname.equals(className)) {
                if (removePackage) {
                    int idx = cname.lastIndexOf('.');
                    cname = idx != -1 ? cname.substring(idx + 1) : cname;
                }
                return new StringBuilder(cname).append(".").append(frame.getMethodName()).append(':').append(frame.getLineNumber());
            }
        }
        return null;
    }

    
    /**
     * This method stop tracking the points before that it does some changes
     * 
     * @return StringBuilder String with the final tracking time
     */
    public static String stopTracking() {
        if (!enableTracing) {
            return null;
        }
        // The END row is added before formatting so the last gap is part of the total.
        traceTime("END @ ", DateUtil.getCurrentTimeMillis());
        StringBuilder sb = new StringBuilder("Request Trace:\n==============================\n");
        boolean first = true;
        long totalTimeTaken = 0;
        String traceResult = "";
        try {
            for (Object[] t : tracks.get()) {
                if (first) {
                    first = false;
                    // The heading shows the first row's elapsed time, which is the near-zero gap
                    // recorded by startTracking.
                    sb.append("Time Tracking for : ").append(t[0]).append("\n\n");
                    if (t[2] == null) {
                        t[2] = "START";
                    }
                }
                // Summing the per-row gaps gives the time from startTracking to the END row,
                // because every gap starts where the previous one ended.
                if (t[0] instanceof Long) {
                    totalTimeTaken += (Long) t[0];
                }
                sb.append(String.format(TEMPLATE, t[0], t[1], t[2])).append('\n');
            }
            sb.append("----------------\n");
            sb.append(String.format(TEMPLATE, totalTimeTaken, "TOTAL TIME TAKEN", "")).append('\n');
            sb.append("\n==============================\n");
            traceResult = sb.toString();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while stop tracking for {0}", traceResult);
        }
        return traceResult;
    }
    
    
    /**
     * This method is used to remove the thread locals
     */
    public static void clearThreadLocal() {
        tracks.remove();
        trackStartTime.remove();
    }
}
