/*
 * Tracks, per thread, the AutoCloseable resources that were registered and not yet deregistered.
 * register does nothing unless the static enable flag is set, and the base
 * initializeConfiguration, run from the constructor, clears both that flag and the stack-trace
 * flag. When a thread already holds 50 entries, register calls logAndClearThreadLocal with the
 * RESOURCE_REGISTER exit point before adding the new one. That hook is empty here, and the
 * ThreadExitPoint values label where a flush is requested.
 */
package com.zoho.logs.common.resource;

import com.zoho.logs.shaded.com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class ResourceLeakMonitor {

    /**
     * An IdentityHashMap compares keys with ==, so two distinct resources that are equal by
     * equals() are still tracked as separate entries.
     */
    protected static final ThreadLocal<Map<AutoCloseable, ResourceLeakInfo>> ACTIVE_RESOURCES = ThreadLocal.withInitial(IdentityHashMap::new);

    private static final int MAX_RESOURCE = 50;

    protected static boolean isResourceLeakMonitoringEnabled = false;

    public enum ThreadExitPoint {
        TOMCAT_THREAD,
        APP_THREAD_POOL,
        APP_SCHEDULED_THREAD_POOL,
        LOG_RUNNABLE,
        TASKENGINE,
        TIMERTASK,
        RESOURCE_REGISTER
    }

    public ResourceLeakMonitor() {
        this.initializeConfiguration();
    }

    public void initializeConfiguration() {
        isResourceLeakMonitoringEnabled = false;
        ResourceLeakInfo.setStacktraceCaptureEnabled(false);
    }

    public void register(final AutoCloseable resource) {
        if(!isResourceLeakMonitoringEnabled) {
            return;
        }
        final ResourceLeakInfo info = new ResourceLeakInfo(resource.getClass().getName());
        final Map<AutoCloseable, ResourceLeakInfo> resources = ACTIVE_RESOURCES.get();
        // The size is checked before the put, so the hook sees the 50 existing entries but not the
        // one being registered.
        if(resources.size() >= MAX_RESOURCE) {
            logAndClearThreadLocal(ThreadExitPoint.RESOURCE_REGISTER);
        }
        resources.put(resource, info);
    }

    public void deregister(final AutoCloseable resource) {
        // Removal ignores the enable flag, so resources registered before monitoring was turned
        // off can still be removed; get() creates an empty map for a thread that had none.
        if(resource == null) {
            return;
        }
        final Map<AutoCloseable, ResourceLeakInfo> resources = ACTIVE_RESOURCES.get();
        resources.remove(resource);
    }

    @VisibleForTesting
    public Map<AutoCloseable, ResourceLeakInfo> getActiveResourceInfo() {
        // Returns a frozen copy: later registrations on this thread do not show up in it, and
        // callers cannot change the live map through it.
        return Collections.unmodifiableMap(new IdentityHashMap<>(ACTIVE_RESOURCES.get()));
    }

    public void logAndClearThreadLocal(final ThreadExitPoint exitPoint) {
        // Method to be overridden in Impl class.
    }

    /**
     * Two entries give e.g. "ResourceLeak information: Total leaked resources - 2 Resource class
     * name(s) - [A,B]"; the order follows the identity map's iteration, not insertion.
     */
    private String getResourceLeakInfoForLog(final Map<AutoCloseable, ResourceLeakInfo> resources) {
        final StringBuilder sb = new StringBuilder();
        sb.append("ResourceLeak information: ");
        sb.append("Total leaked resources - ");
        sb.append(resources.size());
        sb.append(" ");
        sb.append("Resource class name(s) - ");
        sb.append("[");
        boolean first = true;
        for (final ResourceLeakInfo leakInfo : resources.values()) {
            if(!first) {
                sb.append(",");
            }
            sb.append(leakInfo.getResourceClassName());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }
}
