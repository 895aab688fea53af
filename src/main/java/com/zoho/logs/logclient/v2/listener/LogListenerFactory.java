/*
 * Builds the listener chains for one log type by reflectively instantiating configured listener
 * classes with the log-type key. The pre-queue and main chains each merge a global class set and a
 * per-log-type set into one set sorted by order, returned as an immutable list. The main chain may
 * also take a user listener, and the shorten chain holds only the user listener.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogListenerFactory {
    private static final Logger LOGGER = Logger.getLogger(LogListenerFactory.class.getName());

    private static final Set<Class<? extends LogListenerInternal>> PRE_QUEUE_ALL_LISTENERS;
    private static final Map<String, Set<Class<? extends LogListenerInternal>>> PRE_QUEUE_LOGTYPE_ALL_LISTENERS;

    private static final Set<Class<? extends LogListenerInternal>> ALL_LISTENERS;
    private static final Map<String, Set<Class<? extends LogListenerInternal>>> LOGTYPE_ALL_LISTENERS;

    static {
        PRE_QUEUE_ALL_LISTENERS = ImmutableSet.of(
                ThrottlingLogListener.class
        );
        PRE_QUEUE_LOGTYPE_ALL_LISTENERS = ImmutableMap.of();

        ALL_LISTENERS = ImmutableSet.of(
                DefaultFieldsLogListener.class,
                LocalLoggingLogListener.class,
                MetricsLogListener.class
        );
        LOGTYPE_ALL_LISTENERS = ImmutableMap.of();

    }



    /**
     * Each class needs a public constructor taking the key; if reflection fails, the error is
     * logged and a NoOPLogListener is returned instead, so callers always get a listener.
     */
    private static LogListenerInternal newInstance(Class<? extends LogListenerInternal> clazz, ProjectServiceLogTypeNames idKey) {
        try {
            return clazz.getConstructor(ProjectServiceLogTypeNames.class).newInstance(idKey);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.INFO, "Exception while creating listener {0} due to {1}.", new Object[] { clazz, e });
        }
        return new NoOPLogListener(idKey);
    }

    public static Collection<LogListenerInternal> getPreQueueAllMessageListeners(ProjectServiceLogTypeNames idKey) {
        Set<LogListenerInternal> logListeners = getListener(idKey, PRE_QUEUE_ALL_LISTENERS, PRE_QUEUE_LOGTYPE_ALL_LISTENERS);
        return ImmutableList.copyOf(logListeners);
    }

    public static Collection<LogListenerInternal> getAllMessageListeners(ProjectServiceLogTypeNames idKey, Class<? extends LogListenerInternal> userListener) {
        Set<LogListenerInternal> logListeners = getListener(idKey, ALL_LISTENERS, LOGTYPE_ALL_LISTENERS);
        // NoOPLogListener as the user class means there is no user listener. Otherwise it joins
        // the same ordered set, so it is not added if a listener with the same order is already
        // present.
        if (!userListener.equals(NoOPLogListener.class)) {
            logListeners.add(newInstance(userListener, idKey));
        }
        return ImmutableList.copyOf(logListeners);
    }

    public static Collection<LogListenerInternal> getShortenMessageListeners(ProjectServiceLogTypeNames idKey, Class<? extends LogListenerInternal> userListener) {
        // Nothing is filtered here: even NoOPLogListener is instantiated and returned as the
        // single entry.
        return ImmutableList.of(newInstance(userListener, idKey));
    }

    private static Set<LogListenerInternal> getListener(ProjectServiceLogTypeNames idKey,
                                                        Set<Class<? extends LogListenerInternal>> listeners,
                                                        Map<String, Set<Class<? extends LogListenerInternal>>> logTypeListeners) {
        // The comparator also decides equality, so two listeners with the same order count as
        // duplicates and only the first one added stays; global classes are therefore kept over
        // per-log-type ones with the same order.
        TreeSet<LogListenerInternal> logListeners = new TreeSet<>(Comparator.comparingInt(LogListenerInternal::order));
        for (Class<? extends LogListenerInternal> listener : listeners) {
            logListeners.add(newInstance(listener, idKey));
        }
        for (Class<? extends LogListenerInternal> listener : logTypeListeners.getOrDefault(idKey.logTypeName, ImmutableSet.of())) {
            logListeners.add(newInstance(listener, idKey));
        }
        return logListeners;
    }

}
