/*
 * Holds one appender's settings as plain mutable fields: a default for each field, then a setter
 * and getter per field. Nothing is validated or synchronized, so values are stored as given and
 * read back as set.
 */
package com.zoho.logs.logclient.v2.handlers;

/**
 * Settings of one log4j appender: the log type its records go to, their category, the wrapper level
 * of the caller's frame and the fields each record carries. Source, logger and thread fields are on
 * until excluded; zuid and req_id are off until whitelisted.
 */
public class Log4jProperties {

    /**
     * Frames to skip past the logger class when finding the source. At 0 a log4j2 event's own
     * location is used; any other value makes Log4j2LogEvent search the stack instead.
     */
    private int wrapperLevel = 0;
    /**
     * Records go to the application log type unless another name is set.
     */
    private String logtypeName = "application";
    /**
     * Null until set; no default category.
     */
    private String category;
    private boolean classNameNeeded = true;
    private boolean methodNameNeeded = true;
    private boolean loggerNameNeeded = true;
    private boolean threadNameNeeded = true;
    private boolean threadIdNeeded = true;
    private boolean zuidNeeded = false;
    private boolean reqIDNeeded = false;

    public int getWrapperLevel() {
        return wrapperLevel;
    }

    /**
     * Not checked, so a negative level reaches Log4jAppenderUtil.getSource unchanged.
     */
    public void setWrapperLevel(int wrapperLevel) {
        this.wrapperLevel = wrapperLevel;
    }

    public String getLogtypeName() {
        return logtypeName;
    }

    /**
     * A null name replaces the default rather than restoring it.
     */
    public void setLogtypeName(String logtypeName) {
        this.logtypeName = logtypeName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isClassNameNeeded() {
        return classNameNeeded;
    }

    /**
     * Turning this off while methodNameNeeded stays on leaves the method without its class.
     */
    public void setClassNameNeeded(boolean classNameNeeded) {
        this.classNameNeeded = classNameNeeded;
    }

    public boolean isMethodNameNeeded() {
        return methodNameNeeded;
    }

    public void setMethodNameNeeded(boolean methodNameNeeded) {
        this.methodNameNeeded = methodNameNeeded;
    }

    public boolean isLoggerNameNeeded() {
        return loggerNameNeeded;
    }

    public void setLoggerNameNeeded(boolean loggerNameNeeded) {
        this.loggerNameNeeded = loggerNameNeeded;
    }

    public boolean isThreadNameNeeded() {
        return threadNameNeeded;
    }

    public void setThreadNameNeeded(boolean threadNameNeeded) {
        this.threadNameNeeded = threadNameNeeded;
    }

    public boolean isThreadIdNeeded() {
        return threadIdNeeded;
    }

    public void setThreadIdNeeded(boolean threadIdNeeded) {
        this.threadIdNeeded = threadIdNeeded;
    }

    public boolean isZuidNeeded() {
        return zuidNeeded;
    }

    public void setZuidNeeded(boolean zuidNeeded) {
        this.zuidNeeded = zuidNeeded;
    }

    public boolean isReqIDNeeded() {
        return reqIDNeeded;
    }

    public void setReqIDNeeded(boolean reqIDNeeded) {
        this.reqIDNeeded = reqIDNeeded;
    }
}
