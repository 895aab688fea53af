/*
 * Lists the supported logging frameworks, each with its level handler class, its logger class name
 * and a supplier of its properties path. Handlers are built by reflection on first use, so a
 * framework's library classes are touched only when that framework is used. isInitialized tells
 * whether the framework's logger class is already loaded, letting callers skip frameworks the
 * application has not started.
 */
package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.logger.LogAPIConstants;
import com.zoho.logs.logclient.v2.Util;

import java.lang.reflect.Method;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum LoggingFrameWork {
    JUL(JULLogLevelModificationHandler.class, LogAPIConstants.JAVA_UTIL_LOGGER_CLASS, Util::getJULPropsPath),
    LOG4J(Log4jLogLevelModificationHandler.class, "org.apache.log4j.Logger", Util::getLog4jPropsPath),
    LOG4J2(Log4j2LogLevelModificationHandler.class, "org.apache.logging.log4j.Logger", Util::getLog4j2PropsPath);

    private final Class logLevelHandler;
    private LogLevelModificationHandler instance;
    private String loggerClassName;
    private Supplier<String> propsPathSupplier;

    private static final Logger LOGGER = Logger.getLogger(LoggingFrameWork.class.getName());

    LoggingFrameWork(Class logLevelHandler, String loggerClassName, Supplier<String> propsPath) {
        this.logLevelHandler = logLevelHandler;
        this.loggerClassName = loggerClassName;
        this.propsPathSupplier = propsPath;
    }

    private LogLevelModificationHandler getInstance() {
        if(instance == null) {
            try {
                // On failure the exception is ignored and instance stays null.
                instance = (LogLevelModificationHandler) logLevelHandler.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                //NO OP
            }
        }
        return instance;
    }

    public String getLevel(String loggerName) {
        return getInstance().getLevel(loggerName);
    }

    public String getPropertiesPath() {
        return propsPathSupplier.get();
    }

    public String getEquivalentLevel(String julLevelString) {
        if(StringUtil.isNullOrEmpty(julLevelString)) {
            return null;
        }
        // Level.parse throws on an unknown JUL name; a null or empty name gives null instead of a
        // converted level.
        return getInstance().getEquivalentLevelFromJUL(Level.parse(julLevelString));
    }

    public boolean isInitialized() {
        return isInitialized(loggerClassName);
    }

    public void setLevel(String loggerName, String targetLevel) {
        try {
            getInstance().setLevel(loggerName, targetLevel);
        } catch(Exception | NoClassDefFoundError e) {
            LOGGER.log(Level.WARNING, "Exception in setting log level of {0} to {1} due to {2}", new Object[]{loggerName, targetLevel, e});
        }

    }

    private static boolean isInitialized(String className) {
        try {
            Method findLoadedClass = ReflectionUtil.getMethod(ClassLoader.class, "findLoadedClass", String.class);
            // findLoadedClass reports only classes the context class loader has already loaded,
            // without loading them; any reflection failure counts as not loaded.
            Object loadedClass = findLoadedClass.invoke(Thread.currentThread().getContextClassLoader(), className);
            return loadedClass != null;
        } catch(Exception e) {
            return false;
        }
    }

}
