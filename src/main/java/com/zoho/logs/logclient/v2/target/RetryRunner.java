/*
 * Retries a failed target on the agent scheduler: each run pings the target, hands this runner to
 * TargetManager.takeOver on success, and otherwise schedules itself again after the target's
 * retryTimeInSec. Both a false ping and an IOException lead to another attempt, so retries
 * continue until a ping succeeds or cancel is called. start must be called before cancel, because
 * scheduledFuture is only set by reschedule.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.AgentScheduleManager;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodically pings a failed target and hands it back to the TargetManager once the ping succeeds.
 */
public class RetryRunner implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RetryRunner.class.getName());

    private final TargetManager targetManager;
    final Target failedTarget;
    /**
     * Replaced on every reschedule, so cancel acts on the pending run.
     */
    private ScheduledFuture<?> scheduledFuture;


    public RetryRunner(TargetManager targetManager, Target failedTarget) {
        this.targetManager = targetManager;
        this.failedTarget = failedTarget;
    }

    void start(){
     reschedule();
    }

    @Override
    public void run() {
        try {
            if (this.failedTarget.ping()) {
                // Returns without rescheduling, so retries stop once the target is handed back.
                this.targetManager.takeOver(this);
                return;
            }
            reschedule();
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Exception {0} during retry for {1}.", new Object[]{e, failedTarget});
            reschedule();
        }
    }

    private void reschedule() {
        this.scheduledFuture = AgentScheduleManager.schedule(this, failedTarget.retryTimeInSec(), TimeUnit.SECONDS);
        LOGGER.log(Level.INFO,"retry in {0} seconds for {1}.",new Object[]{this.failedTarget.retryTimeInSec(), this});
    }

    public void cancel(){
        // Passing true interrupts the run if it is in progress.
        this.scheduledFuture.cancel(true);
    }

    @Override
    public String toString() {
        return "RetryRunner{" +
                "failedTarget=" + failedTarget +
                '}';
    }
}
