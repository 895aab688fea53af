/*
 * Records a tracked resource at the moment it is created: its class name, the creation time and,
 * only when the static capture switch is on, a pretty-printed stack trace from ThrowablesUtil. The
 * switch is read once in the constructor, so changing it affects only instances created
 * afterwards.
 */
package com.zoho.logs.common.resource;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.util.ThrowablesUtil;

public class ResourceLeakInfo {

    private final String resourceClassName;
    private final long creationTimeInMillis;
    private final String stacktrace;

    private static final int STACKTRACE_DEPTH = 10;
    private static final int STACKTRACE_SKIP_FRAMES = 4;

    /**
     * Static and shared by every instance on every thread; ResourceLeakMonitor turns it off in its
     * initializeConfiguration.
     */
    private static boolean isCaptureStacktraceInResourceLeakMonitoringEnabled = false;

    public ResourceLeakInfo(final String resourceClassName) {
        this.resourceClassName = resourceClassName;
        this.creationTimeInMillis = DateTimeUtil.getCurrentTimeMillis();
        this.stacktrace = isCaptureStacktraceInResourceLeakMonitoringEnabled ? ThrowablesUtil.getTopNStacktracePrettyPrint(STACKTRACE_DEPTH, STACKTRACE_SKIP_FRAMES) : null;
    }

    public static void setStacktraceCaptureEnabled(final boolean captureStacktrace) {
        isCaptureStacktraceInResourceLeakMonitoringEnabled = captureStacktrace;
    }

    public String getResourceClassName() {
        return this.resourceClassName;
    }

    public long getCreationTime() {
        return this.creationTimeInMillis;
    }

    public String getStacktrace() {
        return this.stacktrace;
    }
}
