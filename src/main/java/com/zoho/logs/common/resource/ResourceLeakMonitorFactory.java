/*
 * Holds one process-wide ResourceLeakMonitor, built when the class loads. It instantiates a named
 * subclass by reflection through the current thread's context class loader and falls back to the
 * base monitor on any exception, such as the class not being found.
 */
package com.zoho.logs.common.resource;

public class ResourceLeakMonitorFactory {

    /**
     * Declared before the class-name field, yet create() still sees that name because a static
     * final String literal is a compile-time constant.
     */
    private static final ResourceLeakMonitor INSTANCE = create();

    private static final String SERVER_RESOURCE_LEAK_MONITOR_CLASS_NAME = "com.zoho.logs.fw.resource.ServerResourceLeakMonitor";

    private static ResourceLeakMonitor create() {
        try {
            final ResourceLeakMonitor resourceLeakMonitor = (ResourceLeakMonitor) Class.forName(SERVER_RESOURCE_LEAK_MONITOR_CLASS_NAME,
                    true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            return resourceLeakMonitor;
        } catch (final Exception e) {
            return new ResourceLeakMonitor();
        }
    }

    public static ResourceLeakMonitor get() {
        return INSTANCE;
    }
}
