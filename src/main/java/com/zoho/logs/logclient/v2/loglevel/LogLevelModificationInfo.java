/*
 * Holds, for one temporarily changed logger, the level to restore, the request time used to spot
 * repeated requests, and the scheduled revert task.
 */
package com.zoho.logs.logclient.v2.loglevel;

import java.util.concurrent.ScheduledFuture;

public class LogLevelModificationInfo {
    private final String revertLevel;
    private final long requestedTime;
    /**
     * Milliseconds left until the revert, measured when the entry was built.
     */
    public long expiresIn;
    ScheduledFuture<?> future;

    public LogLevelModificationInfo(String revertLevel, long requestedTime, long expireByInMs) {
        this.revertLevel=revertLevel;
        this.requestedTime=requestedTime;
        this.expiresIn=expireByInMs;
    }

    void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    public void cancel() {
        if(future!=null) {
            // Lets a revert that is already running finish; clearing the field makes a second call
            // do nothing.
            future.cancel(false);
            future=null;
        }
    }

    public String getRevertLevel() {
        return revertLevel;
    }

    public long getRequestedTime() {
        return requestedTime;
    }
}
